#!/usr/bin/env bash
# Starts "Когда намаз" in MicroEmulator's window, with the stand-in prayer-times server
# (stubs/PrayerTimesServer) on a free local port and the push-registry stand-in (stubs/PushAlarms).
# Needs a display: where there is none, run `xvfb-run ./run.sh`.
set -e
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src stubs -newer target/kogdanamaz.jar 2>/dev/null)" ]; then
  mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
CP="target/test-classes:$(cat target/classpath.txt)"
rm -f target/server.port
java -cp "$CP" PrayerTimesServer 0 > target/server.port &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
while [ ! -s target/server.port ]; do sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$(cat target/server.port)" -cp "$CP" \
  org.microemu.app.Main --impl PushAlarms --appclasspath target/kogdanamaz.jar ru.xe.kon.me.ui.KogdaNamaz "$@"
