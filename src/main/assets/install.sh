#!/bin/sh
# Installs rg-vpn-server on this machine and prints the owner rgvpn:// link.
# Usage: install.sh --endpoint HOST:PORT --profile NAME
# Settings: RG_VPN_API_PORT (API port, 8080), RG_VPN_DIR (state directory, /var/lib/rg-vpn).
set -u

fail() {
    echo "Ошибка: $*" >&2
    exit 1
}

endpoint=""
profile=""
while [ $# -gt 0 ]; do
    case "$1" in
        --endpoint) [ $# -ge 2 ] || fail "нет значения для $1"; endpoint=$2; shift 2 ;;
        --profile) [ $# -ge 2 ] || fail "нет значения для $1"; profile=$2; shift 2 ;;
        *) fail "неизвестный параметр $1" ;;
    esac
done
host=${endpoint%:*}
udp=${endpoint##*:}
case "$endpoint" in *:*) ;; *) fail "endpoint должен быть HOST:PORT" ;; esac
case "$host" in ''|*[!A-Za-z0-9._-]*) fail "неверный хост в endpoint: $endpoint" ;; esac
case "$udp" in ''|*[!0-9]*) fail "неверный порт в endpoint: $endpoint" ;; esac
[ -n "$profile" ] || fail "не задан профиль"
api=${RG_VPN_API_PORT:-8080}
dir=${RG_VPN_DIR:-/var/lib/rg-vpn}
server=$(command -v rg-vpn-server) || fail "rg-vpn-server не найден в PATH"

random() {
    od -An -tx1 -N"$1" /dev/urandom | tr -d ' \n'
}
token=$(random 24)
[ -n "$token" ] || fail "не удалось создать токен владельца"
mkdir -p "$dir" && chmod 700 "$dir" || fail "не удалось создать $dir"

echo "Запуск rg-vpn-server: API на порту $api, endpoint $endpoint, профиль $profile"
if command -v systemctl >/dev/null 2>&1 && [ -d /run/systemd/system ]; then
    unit=/etc/systemd/system/rg-vpn-server.service
    cat > "$unit" <<UNIT || fail "не удалось записать $unit"
[Unit]
Description=rg-vpn server
After=network-online.target

[Service]
ExecStart=$server --port $api --endpoint $endpoint --token $token --profile $profile
Restart=on-failure

[Install]
WantedBy=multi-user.target
UNIT
    chmod 600 "$unit"
    systemctl daemon-reload && systemctl enable rg-vpn-server >/dev/null 2>&1 && systemctl restart rg-vpn-server \
        || fail "systemctl не смог запустить rg-vpn-server"
else
    # No systemd here: the previous background server, if any, makes room for the new one.
    [ -f "$dir/rg-vpn-server.pid" ] && kill "$(cat "$dir/rg-vpn-server.pid")" 2>/dev/null && sleep 1
    nohup "$server" --port "$api" --endpoint "$endpoint" --token "$token" --profile "$profile" \
        </dev/null >"$dir/rg-vpn-server.log" 2>&1 &
    echo $! > "$dir/rg-vpn-server.pid"
fi

health() {
    if command -v curl >/dev/null 2>&1; then
        curl -fsS "http://127.0.0.1:$api/api/v1/health"
    else
        wget -qO- "http://127.0.0.1:$api/api/v1/health"
    fi
}
i=0
until health >/dev/null 2>&1; do
    i=$((i + 1))
    [ $i -lt 60 ] || { [ -f "$dir/rg-vpn-server.log" ] && tail -n 20 "$dir/rg-vpn-server.log" >&2; fail "сервер не ответил на health за 60 секунд"; }
    sleep 1
done
echo "Сервер отвечает: $(health)"

json="{\"name\":\"$host\",\"config\":\"\",\"admin_url\":\"http://$host:$api\",\"admin_token\":\"$token\",\"role\":\"owner\",\"nonce\":\"$(random 8)\"}"
link=$(printf '%s' "$json" | base64 | tr -d '\n=' | tr '+/' '-_')
echo "Ссылка владельца: rgvpn://$link"
