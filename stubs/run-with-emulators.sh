#!/usr/bin/env bash
# Starts the test hosts on 127.0.0.1, runs the command it is given, then stops them:
#  - Azurite (npm package, pinned in stubs/package.json) for Azure Blob Storage, twice, over HTTPS
#    with a self-signed certificate made here; the second with "--oauth basic" for Azure AD tokens;
#  - stubs/aad-token-stub.js, a stand-in for Azure AD sign-in (managed-identity token endpoint).
# Exports azureEmulator (the first), azureEmulatorOAuth (the second), IDENTITY_ENDPOINT,
# IDENTITY_HEADER, and JAVA_TOOL_OPTIONS with a trust store that holds the JDK's CAs plus the
# emulators' certificate.
# Usage: stubs/run-with-emulators.sh COMMAND [ARGS...]
set -euo pipefail

STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
WORK_DIR="$(mktemp -d)"
PIDS=()

cleanup() {
  for pid in "${PIDS[@]}"; do kill "$pid" 2>/dev/null || true; done
  wait 2>/dev/null || true
  rm -rf "$WORK_DIR"
}
trap cleanup EXIT

[ -x "$STUBS_DIR/node_modules/.bin/azurite-blob" ] || (cd "$STUBS_DIR" && npm ci --no-audit --no-fund --loglevel=error)

# Three distinct free ports on 127.0.0.1, held together while they are picked.
read -r BLOB_PORT OAUTH_BLOB_PORT TOKEN_PORT < <(node -e '
  const net = require("net");
  Promise.all([0, 1, 2].map(() => new Promise(r => { const s = net.createServer().listen(0, "127.0.0.1", () => r(s)); })))
    .then(servers => { console.log(servers.map(s => s.address().port).join(" ")); servers.forEach(s => s.close()); });')

openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=127.0.0.1" \
  -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
  -keyout "$WORK_DIR/key.pem" -out "$WORK_DIR/cert.pem" 2>/dev/null
JAVA_HOME_DIR="$(java -XshowSettings:properties -version 2>&1 | awk -F' = ' '/java.home/ {print $2}')"
cp "$JAVA_HOME_DIR/lib/security/cacerts" "$WORK_DIR/truststore"
chmod u+w "$WORK_DIR/truststore"
keytool -importcert -noprompt -alias azurite -file "$WORK_DIR/cert.pem" \
  -keystore "$WORK_DIR/truststore" -storepass changeit >/dev/null 2>&1

# Two Azurite instances: the first answers as Azure does to shared keys and SAS (a wrong key gets
# 403); the second has "--oauth basic" for Azure AD bearer tokens, and there a wrong shared key
# gets 400 instead, since every request that no other scheme accepts is checked as a bearer token.
start_azurite() {
  local port="$1"; shift
  # Azurite checks a signed copy source by requesting it from itself, so it trusts its own certificate.
  NODE_EXTRA_CA_CERTS="$WORK_DIR/cert.pem" "$STUBS_DIR/node_modules/.bin/azurite-blob" \
    --blobHost 127.0.0.1 --blobPort "$port" --location "$WORK_DIR/azurite-$port" \
    --cert "$WORK_DIR/cert.pem" --key "$WORK_DIR/key.pem" --disableTelemetry --silent "$@" \
    >"$WORK_DIR/azurite-$port.log" 2>&1 &
  PIDS+=($!)
}
start_azurite "$BLOB_PORT"
start_azurite "$OAUTH_BLOB_PORT" --oauth basic

export IDENTITY_HEADER="stub-identity-header"
export IDENTITY_ENDPOINT="http://127.0.0.1:$TOKEN_PORT/msi/token"
node "$STUBS_DIR/aad-token-stub.js" "$TOKEN_PORT" "72f988bf-0000-0000-0000-000000000000" &
PIDS+=($!)

for _ in $(seq 1 100); do
  if curl -sk -o /dev/null "https://127.0.0.1:$BLOB_PORT/" && curl -sk -o /dev/null "https://127.0.0.1:$OAUTH_BLOB_PORT/" && curl -s -o /dev/null "http://127.0.0.1:$TOKEN_PORT/"; then
    break
  fi
  sleep 0.2
done

export azureEmulator="https://127.0.0.1:$BLOB_PORT/devstoreaccount1"
export azureEmulatorOAuth="https://127.0.0.1:$OAUTH_BLOB_PORT/devstoreaccount1"
export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:-} -Djavax.net.ssl.trustStore=$WORK_DIR/truststore -Djavax.net.ssl.trustStorePassword=changeit"

set +e
"$@"
rc=$?
set -e
exit $rc
