# Switches the host to the staged transporter copy. Follows header.ps1 and update-header.ps1,
# whose variables it uses.
#
# Every step is journaled in $RecordFile, one "payload|checksum" line each (the checksum as in
# WindowsTransporterUpdate.checksumOf), so the deployment can tell what happened even when this
# script is cut short:
#   PHASE OWNED                   the installation is about to be changed
#   MOVING <source> -> <target>   the previous version is about to move
#   RECOVERY <folder>             the previous version now sits in <folder>
#   TERMINAL <outcome>            COMMITTED, HEALTHY, REFUSED <code>, FAILED_RESTORED, FAILED_DESTROYED
#
# Exit codes:
#   0       committed: the staged copy is live and the service runs
#   10      repair asked for, but the transporter service already runs
#   20..39  refused, nothing changed: 20 the record names another update, 21 the staged copy does
#           not match its manifest, 23 the service runs another binary, 24 something is mounted
#           below bh-mount, 25 the transporter folder is a reparse point, 26 the service does not
#           stop, 27 no installation, 30 the transporter folder is in use, 32 an abandoned
#           earlier version lies beside the installation
#   40      failed, the previous version is restored
#   50      failed, the previous version could not be restored
# Any other code is an unexpected failure before the installation was changed.
$ErrorActionPreference = 'Stop'

$Utf8NoBom = New-Object System.Text.UTF8Encoding($false)
$ServiceStopTimeout = New-TimeSpan -Seconds 120
$ServiceStartTimeout = New-TimeSpan -Seconds 60
$ServiceBinaryPath = Join-Path $TransporterFolder $ServiceBinary
$PrefsKey = "HKLM\SOFTWARE\JavaSoft\Prefs\$PrefsHiveKey\$PrefsProductKey"
$UninstallKey = "HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\$ServiceDisplayName"
$ServiceKey = "HKLM\SYSTEM\CurrentControlSet\Services\$ServiceName"

function Invoke-Tool([string]$FilePath, [string]$Arguments) {
    $process = Start-Process -FilePath $FilePath -ArgumentList $Arguments -NoNewWindow -Wait -PassThru
    return $process.ExitCode
}

# sum = (sum * 31 + char) mod 65536 over the UTF-16 chars, as four upper-case hex digits.
function Get-Checksum([string]$Payload) {
    $sum = 0
    foreach ($c in $Payload.ToCharArray()) {
        $sum = ($sum * 31 + [int]$c) % 65536
    }
    return $sum.ToString('X4')
}

function Write-Record([string]$Payload) {
    [System.IO.File]::AppendAllText($RecordFile, $Payload + '|' + (Get-Checksum $Payload) + "`r`n", $Utf8NoBom)
}

# The transaction id of the last intact START line, or $null.
function Get-RecordedTxId {
    $recorded = $null
    if (Test-Path -LiteralPath $RecordFile -PathType Leaf) {
        foreach ($entry in [System.IO.File]::ReadAllLines($RecordFile)) {
            $separator = $entry.LastIndexOf('|')
            if ($separator -lt 0) {
                continue
            }
            $payload = $entry.Substring(0, $separator)
            if ($entry.Substring($separator + 1).Trim() -cne (Get-Checksum $payload)) {
                continue
            }
            if ($payload.StartsWith('START ')) {
                $recorded = $payload.Substring('START '.Length).Trim()
            }
        }
    }
    return $recorded
}

function Exit-Refused([int]$Code, [string]$Reason) {
    Write-Host "Update refused ($Code), $Reason"
    Write-Record "TERMINAL REFUSED $Code"
    exit $Code
}

function Exit-Destroyed([string]$Reason) {
    Write-Host "Update failed and the previous version could not be restored, $Reason"
    Write-Record 'TERMINAL FAILED_DESTROYED'
    exit 50
}

# The manifest: its format line, "size<TAB>sha256<TAB>path" per staged file, "COUNT <n>".
function Test-Manifest {
    if (-not (Test-Path -LiteralPath $ManifestFile -PathType Leaf)) {
        return $false
    }
    if ((Get-FileHash -LiteralPath $ManifestFile -Algorithm SHA256).Hash -ne $ManifestSha256) {
        return $false
    }
    $lines = [System.IO.File]::ReadAllLines($ManifestFile)
    if ($lines.Count -lt 2 -or $lines[0] -cne $ManifestFormat) {
        return $false
    }
    $count = 0
    for ($i = 1; $i -lt $lines.Count - 1; $i++) {
        $fields = $lines[$i] -split "`t", 3
        if ($fields.Count -ne 3) {
            return $false
        }
        $file = Join-Path $StagingFolder $fields[2]
        if (-not (Test-Path -LiteralPath $file -PathType Leaf)) {
            return $false
        }
        if ((Get-Item -LiteralPath $file -Force).Length -ne [long]$fields[0]) {
            return $false
        }
        if ((Get-FileHash -LiteralPath $file -Algorithm SHA256).Hash -ne $fields[1]) {
            return $false
        }
        $count++
    }
    return $lines[$lines.Count - 1] -ceq "COUNT $count"
}

function Test-ReparsePoint([string]$Path) {
    return [bool]((Get-Item -LiteralPath $Path -Force).Attributes -band [System.IO.FileAttributes]::ReparsePoint)
}

# Looks for reparse points (mounts, junctions) below the folder without following any.
function Test-ContainsReparsePoint([string]$Folder) {
    foreach ($item in Get-ChildItem -LiteralPath $Folder -Force -ErrorAction SilentlyContinue) {
        if ($item.Attributes -band [System.IO.FileAttributes]::ReparsePoint) {
            return $true
        }
        if ($item.PSIsContainer -and (Test-ContainsReparsePoint $item.FullName)) {
            return $true
        }
    }
    return $false
}

function Stop-TransporterService {
    try {
        $controller = Get-Service -Name $ServiceName
        if ($controller.Status -ne 'Stopped') {
            if ($controller.Status -ne 'StopPending') {
                $controller.Stop()
            }
            $controller.WaitForStatus('Stopped', $ServiceStopTimeout)
        }
        return $true
    } catch {
        Write-Host "Could not stop the service $ServiceName, $_"
        return $false
    }
}

function Start-TransporterService {
    try {
        $controller = Get-Service -Name $ServiceName
        if ($controller.Status -ne 'Running') {
            $controller.Start()
            $controller.WaitForStatus('Running', $ServiceStartTimeout)
        }
        return $true
    } catch {
        Write-Host "Could not start the service $ServiceName, $_"
        return $false
    }
}

# A folder is moved by renaming it, which fails as a whole while a file in it is open; a
# stopped service may need a moment to let go of its files.
function Move-Folder([string]$Source, [string]$Target) {
    for ($attempt = 1; ; $attempt++) {
        try {
            [System.IO.Directory]::Move($Source, $Target)
            return
        } catch {
            if ($attempt -ge 3) {
                throw
            }
            Start-Sleep -Seconds 5
        }
    }
}

function Remove-Folder([string]$Folder) {
    # rmdir does not follow junctions, Remove-Item may.
    Invoke-Tool 'cmd.exe' "/c rmdir /s /q `"$Folder`"" | Out-Null
}

# Moves the carried-over entries of the previous version into the new transporter folder.
function Move-CarryOver {
    foreach ($name in $CarryOver) {
        $source = Join-Path $Backup $name
        $target = Join-Path $TransporterFolder $name
        if (-not (Test-Path -LiteralPath $source)) {
            continue
        }
        if (Test-Path -LiteralPath $target) {
            if (Test-Path -LiteralPath $target -PathType Container) {
                Remove-Folder $target
            } else {
                Remove-Item -LiteralPath $target -Force
            }
        }
        Move-Item -LiteralPath $source -Destination $target
    }
}

# Moves carried-over entries that the previous version lacks back from the transporter folder.
function Restore-CarryOver {
    foreach ($name in $CarryOver) {
        $source = Join-Path $TransporterFolder $name
        $target = Join-Path $Backup $name
        if ((Test-Path -LiteralPath $source) -and -not (Test-Path -LiteralPath $target)) {
            Move-Item -LiteralPath $source -Destination $target
        }
    }
}

function Get-SnapshotFile([string]$Area) {
    return Join-Path $InstallFolder "$TxId.$Area.reg"
}

function Save-RegistryArea([string]$Area, [string]$Key) {
    $file = Get-SnapshotFile $Area
    if ((Invoke-Tool 'reg.exe' "export `"$Key`" `"$file`" /y /reg:64") -ne 0) {
        Write-Host "No snapshot of $Key"
    }
}

function Restore-RegistryArea([string]$Area, [string]$Key, [bool]$Replace) {
    $file = Get-SnapshotFile $Area
    if (-not (Test-Path -LiteralPath $file -PathType Leaf)) {
        return
    }
    if ($Replace) {
        Invoke-Tool 'reg.exe' "delete `"$Key`" /f /reg:64" | Out-Null
    }
    if ((Invoke-Tool 'reg.exe' "import `"$file`" /reg:64") -ne 0) {
        Write-Host "Could not restore $Key"
    }
}

function Invoke-Installer {
    $installScript = Join-Path $TransporterFolder 'install.ps1'
    $process = Start-Process -FilePath (Join-Path $PSHOME 'powershell.exe') `
        -ArgumentList "-NoProfile -NonInteractive -ExecutionPolicy Bypass -File `"$installScript`"" `
        -RedirectStandardOutput (Join-Path $InstallFolder $InstallerOutLog) `
        -RedirectStandardError (Join-Path $InstallFolder $InstallerErrLog) `
        -NoNewWindow -Wait -PassThru
    if ($process.ExitCode -ne 0) {
        throw "install.ps1 exited with code $($process.ExitCode)"
    }
}

# Puts the previous version back after a failed switch and exits with 40, or with 50 when that
# is not possible.
function Undo-Update([string]$Reason) {
    Write-Host "Update failed, $Reason"
    Stop-TransporterService | Out-Null
    try {
        if (Test-Path -LiteralPath $TransporterFolder) {
            Restore-CarryOver
            Move-Folder $TransporterFolder $StagingFolder
        }
        Write-Record "MOVING $Backup -> $TransporterFolder"
        Move-Folder $Backup $TransporterFolder
    } catch {
        Exit-Destroyed "$_"
    }
    Restore-RegistryArea 'service' $ServiceKey $false
    Restore-RegistryArea 'prefs' $PrefsKey $true
    Restore-RegistryArea 'uninst' $UninstallKey $true
    if ($wasRunning -and -not (Start-TransporterService)) {
        Exit-Destroyed "the restored service $ServiceName does not start"
    }
    Write-Record 'TERMINAL FAILED_RESTORED'
    exit 40
}

# The previous version: the live transporter folder, or the backup of an earlier, unfinished
# update that this one adopts.
$Backup = if ($AdoptBackup) { $AdoptBackup } else { $BackupFolder }
$PreviousFolder = if ($AdoptBackup) { $AdoptBackup } else { $TransporterFolder }

# Checks; nothing is changed before PHASE OWNED.
$recordedTxId = Get-RecordedTxId
if ($recordedTxId -cne $TxId) {
    # The record belongs to another update, so it is left alone.
    Write-Host "Update refused (20), the record names the update $recordedTxId"
    exit 20
}
$service = Get-Service -Name $ServiceName -ErrorAction SilentlyContinue
if ($RepairMode -and $service -and $service.Status -eq 'Running') {
    Write-Host "The service $ServiceName runs, nothing to repair"
    Write-Record 'TERMINAL HEALTHY'
    exit 10
}
$manifestMatches = $false
try {
    $manifestMatches = Test-Manifest
} catch {
    Write-Host "Could not check the manifest, $_"
}
if (-not $manifestMatches) {
    Exit-Refused 21 "the staged copy $StagingFolder does not match its manifest"
}
if (-not $service) {
    Exit-Refused 27 "the service $ServiceName is not installed"
}
if (-not (Test-Path -LiteralPath $PreviousFolder -PathType Container)) {
    Exit-Refused 27 "$PreviousFolder does not exist"
}
# A complete earlier version left beside the installation by an update that never finished.
$leaf = Split-Path -Leaf $TransporterFolder
foreach ($other in Get-ChildItem -LiteralPath $InstallFolder -Directory -Filter "$leaf.old-*" -Force) {
    if (($other.FullName -ne $Backup) -and (Test-Path -LiteralPath (Join-Path $other.FullName $ServiceBinary))) {
        Exit-Refused 32 "$($other.FullName) holds an abandoned earlier version"
    }
}
$imagePath = [string](Get-ItemProperty -LiteralPath "HKLM:\SYSTEM\CurrentControlSet\Services\$ServiceName").ImagePath
if (-not $imagePath.TrimStart('"').StartsWith($ServiceBinaryPath, [System.StringComparison]::OrdinalIgnoreCase)) {
    Exit-Refused 23 "the service $ServiceName runs $imagePath"
}
foreach ($folder in @($PreviousFolder, $TransporterFolder)) {
    if ((Test-Path -LiteralPath $folder) -and (Test-ReparsePoint $folder)) {
        Exit-Refused 25 "$folder is a reparse point"
    }
}
$mountFolder = Join-Path $PreviousFolder 'bh-mount'
if ((Test-Path -LiteralPath $mountFolder) -and (Test-ContainsReparsePoint $mountFolder)) {
    Exit-Refused 24 "something is mounted below $mountFolder"
}

Save-RegistryArea 'service' $ServiceKey
Save-RegistryArea 'prefs' $PrefsKey
Save-RegistryArea 'uninst' $UninstallKey

$wasRunning = $service.Status -ne 'Stopped'
if (-not (Stop-TransporterService)) {
    if ($wasRunning) {
        Start-TransporterService | Out-Null
    }
    Exit-Refused 26 "the service $ServiceName does not stop"
}

Write-Record 'PHASE OWNED'
if ($AdoptBackup) {
    Write-Record "RECOVERY $Backup"
    if (Test-Path -LiteralPath $TransporterFolder) {
        # What an earlier attempt left in the transporter folder is parked in the salvage folder.
        try {
            Restore-CarryOver
            New-Item -ItemType Directory -Path $SalvageFolder -Force | Out-Null
            Move-Folder $TransporterFolder (Join-Path $SalvageFolder ((Split-Path -Leaf $TransporterFolder) + '-' + $TxId))
        } catch {
            Exit-Destroyed "$TransporterFolder could not be cleared, $_"
        }
    }
} else {
    Write-Record "MOVING $TransporterFolder -> $Backup"
    try {
        Move-Folder $TransporterFolder $Backup
    } catch {
        if ($wasRunning) {
            Start-TransporterService | Out-Null
        }
        Exit-Refused 30 "$TransporterFolder is in use, $_"
    }
    Write-Record "RECOVERY $Backup"
}

# The staged install.ps1 reconfigures the service and leaves it stopped
# ($SkipStartTransporterService); the switch only counts once the service runs again.
try {
    Move-Folder $StagingFolder $TransporterFolder
    Move-CarryOver
    Invoke-Installer
    if (-not (Start-TransporterService)) {
        throw "the service $ServiceName does not start"
    }
    Start-Sleep -Seconds 10
    if ((Get-Service -Name $ServiceName).Status -ne 'Running') {
        throw "the service $ServiceName stopped again"
    }
} catch {
    Undo-Update "$_"
}

# The previous version is parked in the salvage folder before the outcome is written, so a
# half-removed copy is never taken for a backup; then it is removed.
$parked = $Backup
try {
    New-Item -ItemType Directory -Path $SalvageFolder -Force | Out-Null
    $parked = Join-Path $SalvageFolder (Split-Path -Leaf $Backup)
    Move-Folder $Backup $parked
} catch {
    Write-Host "Could not park $Backup, $_"
    $parked = $Backup
}
Write-Record 'TERMINAL COMMITTED'
Remove-Folder $parked
if ((Test-Path -LiteralPath $SalvageFolder) -and -not (Get-ChildItem -LiteralPath $SalvageFolder -Force)) {
    Remove-Item -LiteralPath $SalvageFolder -Force
}
exit 0
