#!/usr/bin/env bash
# Stand-in setting for the lineup server: a self-signed certificate for radio.example (the host
# that StationManifest.REMOTE names) and a hosts file that points that name at this machine.
# The JVM takes them through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (see pom.xml).
set -euo pipefail
D=$(cd "$(dirname "$0")/.." && pwd)/target/stub
mkdir -p "$D"
printf '127.0.0.1 radio.example\n127.0.0.1 localhost\n' > "$D/hosts"
if [ ! -f "$D/stub.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=radio.example \
    -ext SAN=dns:radio.example -storetype PKCS12 -keystore "$D/stub.p12" -storepass stubstub -keypass stubstub >/dev/null 2>&1
fi
