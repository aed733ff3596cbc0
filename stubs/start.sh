#!/usr/bin/env bash
# Starts a MIDlet of this project in MicroEmulator's window together with the stand-ins of stubs/.
# It builds nothing: build first with `mvn -B verify` (or `mvn -B package -DskipTests`) at the root.
#
#   bash stubs/start.sh midlet              BuddyLocator 2, the main MIDlet
#   bash stubs/start.sh mapmain [TRACK_URL]  net.fenvatro.MapMain, TRACK_URL as its JAD attribute Track-URL
#   bash stubs/start.sh survey              example.SurveyMIDlet, which runs app.report.DeviceReporter
#
# Without a DISPLAY it starts Xvfb (XVFB_DISPLAY, default :99). Before the MIDlet it starts the
# BlueCove emulator service (BT_PORT, default 18090), the Bluetooth GPS receiver (GPS_NAME, NMEA,
# default stubs/data/gps.nmea) and the stub HTTP server (HTTP_PORT, default 18080, data folder
# STUB_DATA, default stubs/data); the MIDlet's HTTP goes to it through the JVM proxy settings.
# FIXES (default stubs/data/fixes.txt) is the JSR-179 stand-in's file of fixes; LOCATION_VERSION
# (default 1.0, empty for none) is microedition.location.version. The record store is kept in
# RUN_HOME (default target/run-home) across restarts. JAVA_OPTS goes to the MIDlet's JVM.
# STANDINS=0 starts the MIDlet alone, on the stand-ins of a run already going (a second user).
# Everything started here is stopped when the MIDlet's window closes.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
MODE=${1:-midlet}
HTTP_PORT=${HTTP_PORT:-18080}
BT_PORT=${BT_PORT:-18090}
STUB_DATA=${STUB_DATA:-$ROOT/stubs/data}
FIXES=${FIXES:-$ROOT/stubs/data/fixes.txt}
NMEA=${NMEA:-$ROOT/stubs/data/gps.nmea}
GPS_NAME=${GPS_NAME:-GPS receiver}
BT_ADDRESS=${BT_ADDRESS:-0010C6000001}
LOCATION_VERSION=${LOCATION_VERSION-1.0}
RUN_HOME=${RUN_HOME:-$ROOT/target/run-home}
LOGS=$RUN_HOME/logs
case "$MODE" in
    midlet|mapmain|survey) ;;
    *) echo "usage: bash stubs/start.sh midlet|mapmain [TRACK_URL]|survey" >&2; exit 2 ;;
esac

if [ ! -f midlet/target/run.classpath ] || [ ! -d midlet/target/classes ] || [ ! -d stubs/target/classes ]; then
    echo "Build first: mvn -B verify (or mvn -B package -DskipTests) in $ROOT" >&2
    exit 1
fi
# MicroEmulator's jars first: both it and BlueCove ship javax.microedition.io, only its Connector knows http.
DEPS=$(tr ':' '\n' < midlet/target/run.classpath | grep -v '^$' || true)
CP=$( (grep -e '/org/microemu/' <<<"$DEPS"; grep -v -e '/org/microemu/' <<<"$DEPS") | paste -sd: -)
CP=$CP:$ROOT/midlet/target/classes:$ROOT/stubs/target/classes
BT_PROPS="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=$BT_PORT"

PIDS=()
cleanup() {
    # Last started first, each given 5 seconds to end (the receiver leaves the emulator service).
    for ((i=${#PIDS[@]}-1; i>=0; i--)); do
        kill -TERM "${PIDS[i]}" 2>/dev/null || continue
        for _ in $(seq 1 50); do kill -0 "${PIDS[i]}" 2>/dev/null || break; sleep 0.1; done
    done
}
trap cleanup EXIT
trap 'exit 130' INT TERM

wait_port() {
    for _ in $(seq 1 100); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then return 0; fi
        sleep 0.1
    done
    echo "nothing listens on port $1 (see $LOGS)" >&2
    exit 1
}

mkdir -p "$LOGS"
if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY=${XVFB_DISPLAY:-:99}
    rm -f "$LOGS/xvfb.ready"
    Xvfb "$DISPLAY" -screen 0 1024x768x24 -nolisten tcp -displayfd 3 3> "$LOGS/xvfb.ready" > "$LOGS/xvfb.log" 2>&1 &
    PIDS+=($!)
    for _ in $(seq 1 100); do [ -s "$LOGS/xvfb.ready" ] && break; sleep 0.1; done
    echo "Xvfb on $DISPLAY (screenshot: DISPLAY=$DISPLAY import -window root shot.png)"
fi

# STANDINS=0: a second MIDlet that uses the stand-ins of a run already started.
if [ "${STANDINS:-1}" = 1 ]; then
# The emulator service keeps the devices' friendly names; the receiver's address is pinned to match.
printf '%s.deviceName=%s\ndeviceInquiryDuration=3\n' "$BT_ADDRESS" "$GPS_NAME" > "$RUN_HOME/bluecove.properties"
java -Dbluecove.emulator.properties="$RUN_HOME/bluecove.properties" -cp "$CP" com.intel.bluetooth.emu.EmuServer \
    --port "$BT_PORT" > "$LOGS/bluetooth.log" 2>&1 &
PIDS+=($!)
wait_port "$BT_PORT"
java $BT_PROPS -Dbluecove.deviceAddress="$BT_ADDRESS" -cp "$CP" stubs.BluetoothGpsReceiver "$GPS_NAME" "$NMEA" \
    > "$LOGS/gps-receiver.log" 2>&1 &
PIDS+=($!)
java -Djava.awt.headless=true -cp "$CP" stubs.StubServer "$HTTP_PORT" "$STUB_DATA" > "$LOGS/stub-server.log" 2>&1 &
PIDS+=($!)
wait_port "$HTTP_PORT"
fi

# MicroEmulator 2.0.4 reads the images that a MIDlet class loads while it is being created (before
# it is the current MIDlet) through java.lang.Class, which on Java 9+ sees only the module
# java.base: the MIDlet's resources are added there, as Java 8 found them on the class path.
PROPS=(--patch-module java.base="$ROOT/src/main/resources" -Duser.home="$RUN_HOME"
    -Dmicroedition.profiles=MIDP-2.0 -Dmicroedition.configuration=CLDC-1.1 -Dmicroedition.locale=en -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HTTP_PORT" -Dhttp.nonProxyHosts=
    -Dstubs.location.fixes="$FIXES" $BT_PROPS)
[ -n "$LOCATION_VERSION" ] && PROPS+=(-Dmicroedition.location.version="$LOCATION_VERSION")
ARGS=(--rms file --appclassloader system)
case "$MODE" in
    midlet)
        ARGS+=(com.dalvivik.buddylocator2.BuddyLocator2) ;;
    mapmain)
        JAD=$RUN_HOME/mapmain.jad
        printf 'MIDlet-Name: MapMain\nMIDlet-Vendor: John Doe\nMIDlet-Version: 2.0.01\nMIDlet-1: MapMain, , net.fenvatro.MapMain\nTrack-URL: %s\n' \
            "${2:-${TRACK_URL:-http://tracks.example/bergen.gpx}}" > "$JAD"
        ARGS+=(net.fenvatro.MapMain --propertiesjad "$JAD") ;;
    survey)
        CP=$CP:$ROOT/examples/target/classes
        ARGS+=(example.SurveyMIDlet) ;;
esac
echo "logs of the stand-ins: $LOGS"
# shellcheck disable=SC2086
java "${PROPS[@]}" ${JAVA_OPTS:-} -cp "$CP" org.microemu.app.Main "${ARGS[@]}" < /dev/null &
PIDS+=($!)
wait $!
