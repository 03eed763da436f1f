#!/bin/sh
# Starts the drone STAND-IN (stubs/drone/DroneStandIn.java): builds the project, links a socat
# pseudo-terminal pair ($SKYTUNE_PORT, default /dev/ttyUSB77, for the program, /tmp/skytune-stubs/drone/drone-peer for the stand-in)
# and answers the drone's frames until stopped (Ctrl+C stops both).
# Usage, from anywhere:  sh stubs/drone/start.sh [model code (mini-2) or model table file] [serial number (STANDIN0001)]
# Needs socat (apt-get install -y socat) and permission to create /dev/ttyUSB77 (root).
set -e
root="$(cd "$(dirname "$0")/../.." && pwd)"
work="${SKYTUNE_STUBS:-/tmp/skytune-stubs}/drone"
port="${SKYTUNE_PORT:-/dev/ttyUSB77}"
mkdir -p "$work"
cd "$root"
mvn -q -B compile -Dbuild.dir="$work/build"
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$work/classpath.txt" -Dbuild.dir="$work/build"
rm -f "$work/drone-peer"
socat "pty,raw,echo=0,link=$port" "pty,raw,echo=0,link=$work/drone-peer" &
link=$!
trap 'kill $link 2>/dev/null' EXIT INT TERM
while [ ! -e "$work/drone-peer" ] || [ ! -e "$port" ]; do sleep 0.1; done
java -cp "$work/build/classes:$(cat "$work/classpath.txt")" stubs/drone/DroneStandIn.java "$work/drone-peer" "$@"
