#!/usr/bin/env bash
# Starts the program: the back-end stand-in as its own process on 127.0.0.1, then the app's launcher activity
# under Robolectric with the domain setting pointing at it; what is on screen is written out (texts on the
# console, PNGs under target/screens/). Usage: bash start.sh [uid:password]   (e.g. cashier01:123456)
set -euo pipefail
cd "$(dirname "$0")"
port=${STUB_PORT:-8080}
mvn -B -q test-compile
java -cp target/test-classes stubserver.StubServer "$port" > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B test -Dtest=StartApp -Dstub.port="$port" -Dstart.login="${1:-}" | grep -E '^== screen|Tests run:|BUILD|ERROR'
