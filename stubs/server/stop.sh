#!/usr/bin/env bash
# Stops the stub server that start.sh started: the node process of data/server.pid, then the
# PostgreSQL cluster in data/pg. Safe to run twice.
set -uo pipefail
cd "$(dirname "$0")"
DATA=$(pwd)/data

pid=$(cat "$DATA/server.pid" 2>/dev/null || true)
if [ -n "$pid" ] && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q "server.js"; then
  kill "$pid"
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  echo "stub server stopped (pid $pid)"
fi
rm -f "$DATA/server.pid"

PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
if [ -n "$PGBIN" ] && [ -s "$DATA/pg/PG_VERSION" ] \
  && runuser -u postgres -- "$PGBIN/pg_ctl" -D "$DATA/pg" status >/dev/null 2>&1; then
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$DATA/pg" -m fast -w stop >/dev/null && echo "PostgreSQL stopped"
fi
exit 0
