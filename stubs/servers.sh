#!/usr/bin/env bash
# Starts (or stops) every server the app talks to, on this machine:
#   PostgreSQL 15 with PostGIS, the Parse server (parse/server.js) on it, and the legacy backend and
#   e-mail API replacement (backend/server.js).
# Usage: bash stubs/servers.sh start|stop|fresh (fresh: start again on an empty database, for the tests)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=/tmp/tennisbuddy-servers
pg_bin=/usr/lib/postgresql/15/bin
pg_port=54329
parse_port=1337
backend_port=8088

as_postgres() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

wait_for() {
  for _ in $(seq 1 120); do
    if curl -fs "$1" > /dev/null; then return 0; fi
    sleep 0.5
  done
  echo "$2 did not start; see $run/*.log" >&2
  exit 1
}

start() {
  mkdir -p "$run"
  chmod 777 "$run"
  [ -d "$here/parse/node_modules" ] || npm ci --prefix "$here/parse" --no-audit --no-fund

  if [ ! -f "$run/pg/PG_VERSION" ]; then
    as_postgres mkdir -p "$run/pg"
    as_postgres "$pg_bin/initdb" -D "$run/pg" -U postgres -A trust > "$run/initdb.log"
  fi
  if ! as_postgres "$pg_bin/pg_ctl" -D "$run/pg" status > /dev/null 2>&1; then
    as_postgres "$pg_bin/pg_ctl" -D "$run/pg" -l "$run/postgres.log" -w \
      -o "-p $pg_port -k $run -c listen_addresses=127.0.0.1" start > /dev/null
  fi
  psql="psql -h 127.0.0.1 -p $pg_port -U postgres -v ON_ERROR_STOP=1 -q"
  if ! $psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'parse'" | grep -q 1; then
    $psql -c "CREATE DATABASE parse"
  fi
  $psql -d parse -c "CREATE EXTENSION IF NOT EXISTS postgis"

  if ! curl -fs "http://127.0.0.1:$parse_port/parse/health" > /dev/null; then
    (cd "$run" && exec env DATABASE_URI="postgres://postgres@127.0.0.1:$pg_port/parse" PARSE_PORT=$parse_port \
      nohup node "$here/parse/server.js") > "$run/parse.log" 2>&1 < /dev/null &
    echo $! > "$run/parse.pid"
  fi
  if ! curl -fs "http://127.0.0.1:$backend_port/mails" > /dev/null; then
    BACKEND_PORT=$backend_port PARSE_URL="http://127.0.0.1:$parse_port/parse" \
      nohup node "$here/backend/server.js" > "$run/backend.log" 2>&1 < /dev/null &
    echo $! > "$run/backend.pid"
  fi
  wait_for "http://127.0.0.1:$parse_port/parse/health" "The Parse server"
  wait_for "http://127.0.0.1:$backend_port/mails" "The backend"
  echo "Servers are running (Parse http://127.0.0.1:$parse_port/parse, backend http://127.0.0.1:$backend_port)."
}

stop() {
  for name in parse backend; do
    if [ -f "$run/$name.pid" ]; then kill "$(cat "$run/$name.pid")" 2> /dev/null || true; rm -f "$run/$name.pid"; fi
  done
  if [ -f "$run/pg/PG_VERSION" ]; then as_postgres "$pg_bin/pg_ctl" -D "$run/pg" -m fast stop > /dev/null 2>&1 || true; fi
  echo "Servers stopped."
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  fresh) stop; rm -rf "$run"; start ;;
  *) echo "usage: $0 start|stop|fresh" >&2; exit 2 ;;
esac
