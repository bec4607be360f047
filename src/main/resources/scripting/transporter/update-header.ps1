# Values of this update transaction, filled in by the deployment.
$TxId = ''{0}''
$InstallFolder = ''{1}''
$RecordFile = ''{2}''
$ManifestFile = ''{3}''
$ManifestSha256 = ''{4}''
$ManifestFormat = ''{5}''
$StagingFolder = ''{6}''
$BackupFolder = ''{7}''
$CarryOver = @({8})
$RepairMode = ${9}
$AdoptBackup = ''{10}''
$SalvageFolder = ''{11}''
$InstallerOutLog = ''{12}''
$InstallerErrLog = ''{13}''
