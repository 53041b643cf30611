#!/usr/bin/env bash
# Starts the stub server that stands in for the app's backends (see server.js): its own PostgreSQL
# cluster (data/pg, 127.0.0.1:5433) and node server.js (http://localhost:1337/parse, https on 127.0.0.1:443).
# Installs what is missing, makes the certificate, trust store (data/truststore.jks, password changeit)
# and data/hosts. Run as root; safe to run twice.
set -euo pipefail
cd "$(dirname "$0")"
DIR=$(pwd)
DATA=$DIR/data
PG=$DATA/pg
SOCK=$DATA/pgrun   # socket and log, owned by postgres
HOSTS=(eventapi.tournament-app.example eventapi.tourney.example api.tournament-service.example eventapi.tourneyhub.example
  playerapp-default-rtdb.firebaseio.com lambda.us-east-1.amazonaws.com s3.amazonaws.com s3.us-east-1.amazonaws.com
  bcp-army-lists.s3.amazonaws.com bcp-army-lists.s3.us-east-1.amazonaws.com localhost)

missing=()
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || missing+=(postgresql)
command -v openssl >/dev/null || missing+=(openssl)
command -v curl >/dev/null || missing+=(curl)
command -v keytool >/dev/null || missing+=(openjdk-17-jdk-headless)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
fi
[ -d node_modules ] || npm ci --no-audit --no-fund
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

mkdir -p "$DATA/s3/bcp-army-lists"
chmod 755 "$DATA"
{ cat hosts; echo "127.0.0.1 $(hostname)"; } > "$DATA/hosts"

# Certificate for every host name served, and a Java trust store holding it
if [ ! -s "$DATA/cert.pem" ]; then
  san=$(printf 'DNS:%s,' "${HOSTS[@]}")
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=playerapp stub server" \
    -addext "subjectAltName=${san}IP:127.0.0.1" -keyout "$DATA/key.pem" -out "$DATA/cert.pem" 2>/dev/null
  rm -f "$DATA/truststore.jks"
fi
if [ ! -s "$DATA/truststore.jks" ]; then
  keytool -importcert -noprompt -alias playerapp-stub -file "$DATA/cert.pem" -keystore "$DATA/truststore.jks" \
    -storetype JKS -storepass changeit >/dev/null 2>&1
fi

# PostgreSQL: own cluster, run as the postgres account (initdb refuses root)
if [ ! -s "$PG/PG_VERSION" ]; then
  mkdir -p "$PG"
  chown postgres:postgres "$PG"
  chmod 700 "$PG"
  runuser -u postgres -- "$PGBIN/initdb" -D "$PG" -U postgres -E UTF8 --locale=C.UTF-8 \
    --auth-local=trust --auth-host=scram-sha-256 > "$DATA/initdb.log"
fi
mkdir -p "$SOCK"
chown postgres:postgres "$SOCK"
if ! runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PG" status >/dev/null 2>&1; then
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PG" -l "$SOCK/pg.log" -w -o "-p 5433 -h 127.0.0.1 -k $SOCK" start >/dev/null
fi
psql_pg() { runuser -u postgres -- "$PGBIN/psql" -h "$SOCK" -p 5433 -U postgres -v ON_ERROR_STOP=1 -tAq "$@"; }
if [ -z "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname = 'playerapp'")" ]; then
  psql_pg -c "CREATE ROLE playerapp LOGIN PASSWORD 'playerapp'"
fi
if [ -z "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname = 'playerapp'")" ]; then
  psql_pg -c "CREATE DATABASE playerapp OWNER playerapp"
fi

# node server.js, unless it already runs
pid=$(cat "$DATA/server.pid" 2>/dev/null || true)
if [ -n "$pid" ] && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q "server.js"; then
  echo "stub server already running (pid $pid)"
  exit 0
fi
setsid nohup node server.js >> "$DATA/server.log" 2>&1 < /dev/null &
pid=$!
for _ in $(seq 1 120); do
  if curl -sf http://localhost:1337/parse/health >/dev/null \
    && curl -sf --cacert "$DATA/cert.pem" --resolve "playerapp-default-rtdb.firebaseio.com:443:127.0.0.1" \
      https://playerapp-default-rtdb.firebaseio.com/.json >/dev/null; then
    echo "$pid" > "$DATA/server.pid"
    echo "stub server up (pid $pid): http://localhost:1337/parse, https://127.0.0.1:443; log $DATA/server.log"
    exit 0
  fi
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.5
done
echo "stub server did not start; end of $DATA/server.log:" >&2
tail -n 30 "$DATA/server.log" >&2
kill "$pid" 2>/dev/null || true
exit 1
