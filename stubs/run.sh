#!/usr/bin/env bash
# Starts the stand-in middleware server (stubs/StubServer.java) in the background on 127.0.0.1:${1:-18080}.
# Compiles stubs/*.java into target/stubs-classes, logs to target/stubs.log and waits until the port answers;
# the server writes its pid to target/stubs.pid. Run again to restart it; `bash stubs/run.sh stop` stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${1:-18080}"
pidfile=target/stubs.pid

if [ -f "$pidfile" ]; then
  old="$(cat "$pidfile")"
  if [ -n "$old" ] && [[ "$(ps -p "$old" -o args= 2>/dev/null || true)" == *StubServer* ]]; then
    kill "$old"
    for _ in $(seq 50); do kill -0 "$old" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f "$pidfile"
fi
[ "$port" = stop ] && exit 0

mkdir -p target/stubs-classes target/stubs-data
javac -encoding UTF-8 -d target/stubs-classes stubs/*.java
nohup java -cp target/stubs-classes StubServer "$port" stubs/data.json >target/stubs.log 2>&1 &
pid=$!

# The server writes its pid to target/stubs.pid once it holds the port.
for _ in $(seq 100); do
  kill -0 "$pid" 2>/dev/null || break
  if [ "$(cat "$pidfile" 2>/dev/null)" = "$pid" ] && (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "stub middleware running on http://127.0.0.1:$port/ (pid $pid, log target/stubs.log)"
    exit 0
  fi
  sleep 0.2
done
echo "stub middleware did not start; see target/stubs.log" >&2
cat target/stubs.log >&2
exit 1
