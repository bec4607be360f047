# Removes what install.ps1 set up: the transporter service, the firewall rule, the uninstall
# entry, the keys of install.reg and the transporter folder. The variables come from the header
# above. Exit code 0 on success, 1 when something could not be removed.
$ErrorActionPreference = 'Stop'

function Invoke-Tool([string]$FilePath, [string]$Arguments) {
    $process = Start-Process -FilePath $FilePath -ArgumentList $Arguments -NoNewWindow -Wait -PassThru
    return $process.ExitCode
}

$failed = $false
Set-Location -LiteralPath $env:SystemRoot

$service = Get-Service -Name $ServiceName -ErrorAction SilentlyContinue
if ($service) {
    try {
        if ($service.Status -ne 'Stopped') {
            if ($service.Status -ne 'StopPending') {
                $service.Stop()
            }
            $service.WaitForStatus('Stopped', (New-TimeSpan -Seconds 120))
        }
    } catch {
        Write-Host "Could not stop the service $ServiceName, $_"
        $failed = $true
    }
    $code = Invoke-Tool 'sc.exe' "delete $ServiceName"
    if ($code -ne 0) {
        Write-Host "sc delete $ServiceName exited with code $code"
        $failed = $true
    }
}

Invoke-Tool 'netsh.exe' "advfirewall firewall delete rule name=`"$ServiceDisplayName`"" | Out-Null

Remove-Item -LiteralPath "HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\$ServiceDisplayName" `
    -Recurse -Force -ErrorAction SilentlyContinue

# The key names of install.reg contain '/', which the registry drive would take for a separator.
Invoke-Tool 'reg.exe' "delete `"HKLM\SOFTWARE\JavaSoft\Prefs\$PrefsHiveKey\$PrefsProductKey`" /f /reg:64" | Out-Null

# rmdir does not follow junctions (mounts may sit below the folder), Remove-Item may.
for ($attempt = 1; ($attempt -le 5) -and (Test-Path -LiteralPath $TransporterFolder); $attempt++) {
    if ($attempt -gt 1) {
        Start-Sleep -Seconds 3
    }
    Invoke-Tool 'cmd.exe' "/c rmdir /s /q `"$TransporterFolder`"" | Out-Null
}
if (Test-Path -LiteralPath $TransporterFolder) {
    Write-Host "Could not remove $TransporterFolder"
    $failed = $true
}

if ($failed) {
    exit 1
}
exit 0
