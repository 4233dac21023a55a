#!/usr/bin/env bash
# Starts the GeoDuell stand-in servers for development and tests: prosody (XMPP, 127.0.0.1:5222,
# host gameserver.example) and the game-server stand-in (stubs/gameserver, NOT the real server).
# Idempotent: whatever already runs is left alone. Waits until both answer.
# Runtime files (prosody data, pid files, logs) live in /tmp/geoduell-servers.
# Usage (from anywhere, e.g. the repo root): bash stubs/start-servers.sh
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN=/tmp/geoduell-servers          # also hard-wired in prosody/prosody.cfg.lua
GS="$STUBS/gameserver"
GS_PID="$RUN/gameserver.pid"
GS_READY="$RUN/gameserver.ready"
GS_LOG="$RUN/gameserver.log"
TIMEOUT=60

mkdir -p "$RUN/prosody-data" "$RUN/certs"

port_open() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
fail() {
    echo "start-servers: $1" >&2
    [ -f "$2" ] && { echo "--- tail of $2:" >&2; tail -n 40 "$2" >&2; }
    exit 1
}

# --- prosody -------------------------------------------------------------------------------
if port_open; then
    echo "start-servers: prosody already answers on 127.0.0.1:5222"
else
    echo "start-servers: starting prosody"
    # setsid + nohup: its own session, so it outlives the caller and its process group.
    setsid nohup prosody -F --config "$STUBS/prosody/prosody.cfg.lua" \
        >> "$RUN/prosody.out" 2>&1 < /dev/null &
    for ((i = 0; i < TIMEOUT * 5; i++)); do
        port_open && break
        sleep 0.2
    done
    port_open || { cat "$RUN/prosody.out" >&2 2>/dev/null || true; fail "prosody did not open 127.0.0.1:5222 within ${TIMEOUT}s" "$RUN/prosody.log"; }
    echo "start-servers: prosody answers on 127.0.0.1:5222"
fi

# --- game-server stand-in ------------------------------------------------------------------
# The game server keeps $GS_READY only while it is logged in (it reconnects by itself when
# prosody restarts).
if alive "$GS_PID" && [ -f "$GS_READY" ]; then
    echo "start-servers: game server already running (pid $(cat "$GS_PID"))"
    exit 0
fi
if alive "$GS_PID"; then
    echo "start-servers: game server (pid $(cat "$GS_PID")) is running but not logged in; waiting"
else
    # Build when never built or when its own or the app's shared sources changed.
    STAMP="$GS/target/classpath.txt"
    if [ ! -f "$STAMP" ] || [ -n "$(find "$GS/pom.xml" "$GS/src" \
            "$STUBS/../src/main/java/de/elvavel/geoduell/model" \
            "$STUBS/../src/main/java/de/elvavel/geoduell/dao" \
            "$STUBS/../src/main/java/de/elvavel/geoduell/communication" \
            -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
        echo "start-servers: building the game server"
        BUILD=(-q -B -f "$GS/pom.xml" compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
        mvn -o "${BUILD[@]}" > "$RUN/gameserver-build.log" 2>&1 \
            || mvn "${BUILD[@]}" > "$RUN/gameserver-build.log" 2>&1 \
            || { rm -f "$STAMP"; fail "game server build failed" "$RUN/gameserver-build.log"; }
        touch "$STAMP"
    fi
    rm -f "$GS_READY"
    echo "start-servers: starting the game server"
    setsid nohup java -cp "$GS/target/classes:$(cat "$GS/target/classpath.txt")" \
        -Dgeoduell.readyFile="$GS_READY" de.elvavel.geoduell.gameserver.GameServer \
        >> "$GS_LOG" 2>&1 < /dev/null &
    echo $! > "$GS_PID"
fi
for ((i = 0; i < TIMEOUT * 5; i++)); do
    [ -f "$GS_READY" ] && break
    alive "$GS_PID" || fail "game server exited" "$GS_LOG"
    sleep 0.2
done
[ -f "$GS_READY" ] || fail "game server not logged in within ${TIMEOUT}s" "$GS_LOG"
echo "start-servers: game server logged in as $(cat "$GS_READY") (pid $(cat "$GS_PID"), log $GS_LOG)"
