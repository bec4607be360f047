# Installs the transporter from $TransporterFolder: runs the dependency installers, imports
# install.reg, opens the firewall ports, registers the uninstall entry and creates the
# transporter service ($ServiceMode "create") or updates the existing one ("reconfigure").
# The variables come from the header above. Exit code 0 on success, 1 on failure.
$ErrorActionPreference = 'Stop'

function Invoke-Tool([string]$FilePath, [string]$Arguments) {
    $process = Start-Process -FilePath $FilePath -ArgumentList $Arguments -NoNewWindow -Wait -PassThru
    return $process.ExitCode
}

try {
    foreach ($name in $DependencyPolicy.Keys) {
        if ($SkipVcRedist -and $name -like '*vc*redist*') {
            Write-Host "Skipping $name"
            continue
        }
        $policy = $DependencyPolicy[$name]
        $file = Join-Path $TransporterFolder $name
        Write-Host "Running $name"
        if ($name -like '*.msi') {
            $code = Invoke-Tool 'msiexec.exe' "/i `"$file`" /qn /norestart"
        } else {
            $code = Invoke-Tool $file '/install /quiet /norestart'
        }
        if ($policy.SuccessOn -notcontains $code) {
            if (-not $policy.Optional) {
                throw "$name exited with code $code"
            }
            Write-Host "Optional $name exited with code $code"
        }
    }

    # install.reg names keys in the 64-bit view, as the product reads them there.
    $code = Invoke-Tool 'reg.exe' "import `"$(Join-Path $TransporterFolder $RegistryFile)`" /reg:64"
    if ($code -ne 0) {
        throw "reg import of $RegistryFile exited with code $code"
    }

    $ports = $FirewallPorts -join ','
    Invoke-Tool 'netsh.exe' "advfirewall firewall delete rule name=`"$ServiceDisplayName`"" | Out-Null
    $code = Invoke-Tool 'netsh.exe' "advfirewall firewall add rule name=`"$ServiceDisplayName`" dir=in action=allow protocol=TCP localport=$ports"
    if ($code -ne 0) {
        Write-Host "Could not open the firewall ports $ports, netsh exited with code $code"
    }

    $uninstallKey = "HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\$ServiceDisplayName"
    if (-not (Test-Path -LiteralPath $uninstallKey)) {
        New-Item -Path $uninstallKey | Out-Null
    }
    $uninstallCommand = "powershell.exe -NoProfile -ExecutionPolicy Bypass -File `"$(Join-Path $TransporterFolder $UninstallScript)`""
    $entry = @{
        DisplayName = $ServiceDisplayName
        DisplayVersion = $ProductVersion
        Publisher = $CompanyFull
        URLInfoAbout = $WebsiteUrl
        Contact = $SupportEmail
        DisplayIcon = (Join-Path $TransporterFolder $IconFile)
        InstallLocation = $TransporterFolder
        UninstallString = $uninstallCommand
    }
    foreach ($valueName in $entry.Keys) {
        Set-ItemProperty -LiteralPath $uninstallKey -Name $valueName -Value $entry[$valueName]
    }
    Set-ItemProperty -LiteralPath $uninstallKey -Name 'NoModify' -Value 1 -Type DWord
    Set-ItemProperty -LiteralPath $uninstallKey -Name 'NoRepair' -Value 1 -Type DWord

    if ($ServiceMode -eq 'reconfigure') {
        Set-Service -Name $ServiceName -DisplayName $ServiceDisplayName -Description $ServiceDescription -StartupType Automatic
    } else {
        $binaryPath = '"' + (Join-Path $TransporterFolder $ServiceBinary) + '"'
        New-Service -Name $ServiceName -BinaryPathName $binaryPath -DisplayName $ServiceDisplayName `
            -Description $ServiceDescription -StartupType Automatic | Out-Null
    }

    if (-not $SkipStartTransporterService) {
        Start-Service -Name $ServiceName
    }
} catch {
    Write-Host "Install failed: $_"
    exit 1
}
exit 0
