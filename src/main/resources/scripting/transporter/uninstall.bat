@echo off
rem Runs uninstall.ps1 of the transporter folder; its exit code is the exit code of this file.
rem uninstall.ps1 removes the folder and this file with it, so the last line does all the rest.
setlocal EnableDelayedExpansion
set "PS=%SystemRoot%\System32\WindowsPowerShell\v1.0\powershell.exe"
if exist "%SystemRoot%\Sysnative\WindowsPowerShell\v1.0\powershell.exe" set "PS=%SystemRoot%\Sysnative\WindowsPowerShell\v1.0\powershell.exe"
cd /d "%SystemRoot%" & "%PS%" -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "{0}\uninstall.ps1" & exit /b !ERRORLEVEL!
