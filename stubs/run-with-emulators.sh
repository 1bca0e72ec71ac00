#!/usr/bin/env bash
# Starts the test hosts on 127.0.0.1, runs the command it is given, then stops them:
#  - Azurite (npm package, pinned in stubs/package.json) for Azure Blob Storage, over HTTPS with a
#    self-signed certificate made here, with "--oauth basic" so Azure AD bearer tokens are checked;
#  - stubs/aad-token-stub.js, a stand-in for Azure AD sign-in (managed-identity token endpoint).
# Exports azureEmulator, IDENTITY_ENDPOINT, IDENTITY_HEADER, and JAVA_TOOL_OPTIONS with a trust
# store that holds the JDK's CAs plus the emulator's certificate.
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

free_port() {
  node -e 'const s=require("net").createServer().listen(0,"127.0.0.1",()=>{console.log(s.address().port);s.close()})'
}

openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=127.0.0.1" \
  -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
  -keyout "$WORK_DIR/key.pem" -out "$WORK_DIR/cert.pem" 2>/dev/null
JAVA_HOME_DIR="$(java -XshowSettings:properties -version 2>&1 | awk -F' = ' '/java.home/ {print $2}')"
cp "$JAVA_HOME_DIR/lib/security/cacerts" "$WORK_DIR/truststore"
chmod u+w "$WORK_DIR/truststore"
keytool -importcert -noprompt -alias azurite -file "$WORK_DIR/cert.pem" \
  -keystore "$WORK_DIR/truststore" -storepass changeit >/dev/null 2>&1

BLOB_PORT="$(free_port)"
# Azurite checks a signed copy source by requesting it from itself, so it trusts its own certificate.
NODE_EXTRA_CA_CERTS="$WORK_DIR/cert.pem" "$STUBS_DIR/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort "$BLOB_PORT" \
  --location "$WORK_DIR/azurite" --cert "$WORK_DIR/cert.pem" --key "$WORK_DIR/key.pem" \
  --oauth basic --disableTelemetry --silent >"$WORK_DIR/azurite.log" 2>&1 &
PIDS+=($!)

TOKEN_PORT="$(free_port)"
export IDENTITY_HEADER="stub-identity-header"
export IDENTITY_ENDPOINT="http://127.0.0.1:$TOKEN_PORT/msi/token"
node "$STUBS_DIR/aad-token-stub.js" "$TOKEN_PORT" "72f988bf-0000-0000-0000-000000000000" &
PIDS+=($!)

for _ in $(seq 1 100); do
  if curl -sk -o /dev/null "https://127.0.0.1:$BLOB_PORT/" && curl -s -o /dev/null "http://127.0.0.1:$TOKEN_PORT/"; then
    break
  fi
  sleep 0.2
done

export azureEmulator="https://127.0.0.1:$BLOB_PORT/devstoreaccount1"
export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:-} -Djavax.net.ssl.trustStore=$WORK_DIR/truststore -Djavax.net.ssl.trustStorePassword=changeit"

set +e
"$@"
rc=$?
set -e
exit $rc
