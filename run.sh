#!/bin/sh
# Builds if needed, starts the stand-in login and game servers (stubs/standin) on 127.0.0.1 and
# opens MicroEmulator's window with GameMIDlet on a 240x320 device; closing the window stops the
# servers. The MIDlet's class path starts with stubs/standin-res, whose Channels.bin points the
# client's login host and gateways at the stand-in.
set -e
cd "$(dirname "$0")"
mvn -q -B compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/run-classpath.txt
exec java -cp "target/classes:$(cat target/run-classpath.txt)" standin.Launch \
    --appclasspath stubs/standin-res:target/classes --resizableDevice 240 320 GameMIDlet
