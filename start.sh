#!/usr/bin/env bash
# The start: builds the app and its stand-ins, then runs MessengerActivity under Robolectric and
# follows lines on standard input (README.md lists them; `help` prints them).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts.txt \
  -Djavax.net.ssl.trustStore=stubs/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" standin.start.StartKt
