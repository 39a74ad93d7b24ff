@echo off
REM upper rem
rem lower
@rem at rem
set A=1
