#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in proxy server from stubs/ and opens the browser in the MicroEmulator window.
set -euo pipefail
cd "$(dirname "$0")"
port=${PROXY_PORT:-8081}
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/server/ProxyServer.java "$port" ${SEARCH_URL:-} &
server=$!
trap 'kill $server' EXIT
run=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port"
     -cp "target/browser-1.0.jar:$(cat target/classpath.txt)" org.microemu.app.Main Browser)
if [ -z "${DISPLAY:-}" ]; then
  xvfb-run -a -s "-screen 0 800x600x24" "${run[@]}"
else
  "${run[@]}"
fi
