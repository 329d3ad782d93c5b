#!/usr/bin/env bash
# 用法：./run.sh test          构建并运行测试（自带一个 Redis，端口 6390）
#       ./run.sh start [参数]  启动服务（本机 6379 没有 Redis 时先启动一个），参数如 --server.port=8081
set -euo pipefail
cd "$(dirname "$0")"

# 没有 redis-server 时从 Debian 安装，端口上没有 Redis 应答时在本机回环地址上启动
redis() {
	local port=$1
	if ! command -v redis-server >/dev/null; then
		apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null
	fi
	if ! redis-cli -p "$port" ping >/dev/null 2>&1; then
		redis-server --port "$port" --bind 127.0.0.1 --daemonize yes --save '' --appendonly no \
			--dir /tmp --pidfile "/tmp/redis-$port.pid" --logfile "/tmp/redis-$port.log"
		for _ in $(seq 50); do redis-cli -p "$port" ping >/dev/null 2>&1 && return; sleep 0.1; done
		echo "Redis 未能在端口 $port 启动" >&2; exit 1
	fi
}

case "${1:-}" in
test)
	redis 6390
	trap 'redis-cli -p 6390 shutdown nosave >/dev/null 2>&1 || true' EXIT
	mvn -B test -Dspring.redis.port=6390
	;;
start)
	shift
	redis 6379
	mvn -B -q -DskipTests package
	exec java -jar target/chat.jar "$@"
	;;
*)
	sed -n '2,3p' "$0"; exit 2
	;;
esac
