@echo off
rem Writes the OS name, then the OS version, one per line, to C:\nkv_temp\detectOsVersion.log.
set "PS=%SystemRoot%\System32\WindowsPowerShell\v1.0\powershell.exe"
if exist "%SystemRoot%\Sysnative\WindowsPowerShell\v1.0\powershell.exe" set "PS=%SystemRoot%\Sysnative\WindowsPowerShell\v1.0\powershell.exe"
"%PS%" -NoProfile -NonInteractive -ExecutionPolicy Bypass -Command "$os = Get-WmiObject -Class Win32_OperatingSystem; [System.IO.File]::WriteAllLines('C:\nkv_temp\detectOsVersion.log', [string[]]@($os.Caption.Trim(), $os.Version))"
exit /b %ERRORLEVEL%
