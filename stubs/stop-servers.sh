#!/usr/bin/env bash
# Stops the GeoDuell stand-in servers started by stubs/start-servers.sh (by their pid files).
RUN=/tmp/geoduell-servers
for name in gameserver prosody; do
    pid="$(cat "$RUN/$name.pid" 2>/dev/null || true)"
    if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
        kill "$pid" && echo "stop-servers: stopped $name (pid $pid)"
        for ((i = 0; i < 50; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    fi
    rm -f "$RUN/$name.pid"
done
rm -f "$RUN/gameserver.ready"
