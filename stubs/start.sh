#!/usr/bin/env bash
# Starts the stand-ins in the background on 127.0.0.1 (DynamoDB: dynalite, in memory; AWS Secrets
# Manager and the OCI API: our own, in stubs/), stopping those of an earlier start, then creates and
# seeds the tables and stores the OCI secret. Logs and pids go to $STUBS_DIR.
set -euo pipefail
cd "$(dirname "$0")"
. ./env.sh
STUBS_DIR=${STUBS_DIR:-/tmp/oci-provider-stubs}
mkdir -p "$STUBS_DIR"
[ -d node_modules/dynalite ] || npm ci --no-audit --no-fund --silent

for pid in "$STUBS_DIR"/*.pid; do
  [ -e "$pid" ] && { kill "$(cat "$pid")" 2>/dev/null || true; rm -f "$pid"; }
done
sleep 0.5

start() { # name command...
  local name=$1; shift
  nohup "$@" > "$STUBS_DIR/$name.log" 2>&1 &
  echo $! > "$STUBS_DIR/$name.pid"
}
start dynalite node node_modules/dynalite/cli.js --port "${DYNAMODB_PORT:-4567}" --host 127.0.0.1 --createTableMs 0
start secretsmanager node secretsmanager.js
start oci node oci.js

node seed.js
echo "Stand-ins ready: DynamoDB $AWS_ENDPOINT_URL_DYNAMODB, Secrets Manager $AWS_ENDPOINT_URL_SECRETS_MANAGER, OCI $OCI_ENDPOINT"
