#!/usr/bin/env bash
# The start command: builds the app, then runs it under Robolectric with the stub servers
# (stubs/StartHost.kt), reading a person's actions from standard input until EOF.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile </dev/null >&2
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stub/cp.txt </dev/null >&2
exec java ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=target/stub/hosts \
  -Djavax.net.ssl.trustStore=target/stub/stub.p12 -Djavax.net.ssl.trustStorePassword=stubstub \
  -cp "target/test-classes:target/classes:$(cat target/stub/cp.txt)" com.tortevik.radio1063.stubs.StartHostKt
