#!/usr/bin/env bash
# The start command: runs the app in its host, Robolectric (stubs/host/stub/Launcher.java).
cd "$(dirname "$0")/.." && exec mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
