#!/usr/bin/env bash
# Starts the example (the host's part) on a file: example/run.sh [--plugin NAME] [--connection] FILE
# Builds the project first when the application folder is missing.
set -e
here=$(cd "$(dirname "$0")" && pwd)
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-* | head -n 1)}
if [ ! -d "$here/target/app" ]; then
  (cd "$here/.." && mvn -B -q install -DskipTests)
fi
exec "$JAVA_HOME/bin/java" -cp "$here/target/app/*:$here/target/example-1.0-SNAPSHOT.jar" com.lanreren.example.Example "$@"
