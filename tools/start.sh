#!/usr/bin/env bash
# Starts the app: the server stand-in from stubs/, then the app under Robolectric (the manifest's
# provider, the launcher activity, a few seconds of the main looper, a screenshot of every window
# in target/start.png), then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/server/ApiServer.java &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
echo "screenshot: target/start.png"
