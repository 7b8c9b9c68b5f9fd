#!/usr/bin/env bash
# Local stand-in, not the real services: makes the stand-in's certificate for the names in
# stubs/hosts (keystore.p12, for the server) and a trust store holding only that certificate
# (truststore.p12, for -Djavax.net.ssl.trustStore). Usage: make-cert.sh <folder>
set -euo pipefail
out=${1:-target/stubs}
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
names=$(grep -v '^#' "$(dirname "$0")/hosts" | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example \
    -ext "SAN=${names}ip:127.0.0.1" -keystore "$out/keystore.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$out/keystore.p12" -storepass changeit -file "$out/stub.cer"
keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit
