#!/bin/bash
# Backend stand-in: makes the backend stand-in's self-signed TLS key (target/stubs/backend.p12, named for every
# host in stubs/hosts) and a truststore with its certificate (target/stubs/truststore.p12) for the app's JVM.
# Does nothing when both exist.
set -e
cd "$(dirname "$0")/../.."
KEYSTORE=target/stubs/backend.p12
TRUSTSTORE=target/stubs/truststore.p12
if [ -f "$KEYSTORE" ] && [ -f "$TRUSTSTORE" ]; then
    exit 0
fi
mkdir -p target/stubs
rm -f "$KEYSTORE" "$TRUSTSTORE" target/stubs/backend.cer
NAMES=$( (awk '!/^[[:space:]]*#/ { for (i = 2; i <= NF; i++) print $i }' stubs/hosts; echo localhost) | sort -u \
    | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Backend stand-in" \
    -ext "san=$NAMES,ip:127.0.0.1" -keystore "$KEYSTORE" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore "$KEYSTORE" -storepass changeit -file target/stubs/backend.cer
keytool -importcert -noprompt -alias backend -file target/stubs/backend.cer -keystore "$TRUSTSTORE" \
    -storetype PKCS12 -storepass changeit
