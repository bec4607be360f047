@echo off
rem Runs the update script {1} from the install folder; its exit code is the exit code of this file.
set "PS=%SystemRoot%\System32\WindowsPowerShell\v1.0\powershell.exe"
if exist "%SystemRoot%\Sysnative\WindowsPowerShell\v1.0\powershell.exe" set "PS=%SystemRoot%\Sysnative\WindowsPowerShell\v1.0\powershell.exe"
cd /d "{0}"
"%PS%" -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "{0}\{1}"
exit /b %ERRORLEVEL%
