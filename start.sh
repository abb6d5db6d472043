#!/usr/bin/env bash
# Builds the mod with the stand-in host and starts the example: commands are read from standard input.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-* | head -n 1)"
export JAVA_HOME MAVEN_OPTS="--sun-misc-unsafe-memory-access=allow"
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec "$JAVA_HOME/bin/java" -Dio.netty.noUnsafe=true -Djoml.nounsafe=true -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory -cp "target/classes:$(cat target/classpath.txt)" host.launch.Launch "$@"
