#!/usr/bin/env bash
# Firebird 3 for the program and its tests: install | start | createdb <path.fdb>
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
case "${1:-}" in
install)
	if ! command -v isql-fb >/dev/null || [ ! -x /usr/sbin/firebird ] || ! command -v xvfb-run >/dev/null || ! command -v mvn >/dev/null; then
		apt-get update -q
		echo "firebird3.0-server shared/firebird/sysdba_password/first_install password masterkey" | debconf-set-selections
		DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends firebird3.0-server firebird3.0-utils xvfb xauth maven
	fi ;;
start)
	if ! (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; then
		install -d -o firebird -g firebird -m 0770 /run/firebird3.0 /var/log/firebird
		setpriv --reuid=firebird --regid=firebird --init-groups /usr/sbin/firebird >/var/tmp/firebird.out 2>&1 &
		echo $! > /var/tmp/firebird.pid
		until (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; do sleep 0.2; done
	fi ;;
createdb)
	db=$2
	mkdir -p "$(dirname "$db")" && chown firebird:firebird "$(dirname "$db")"
	rm -f "$db"
	echo "CREATE DATABASE 'localhost:$db' USER 'SYSDBA' PASSWORD 'masterkey' PAGE_SIZE 8192 DEFAULT CHARACTER SET UTF8;" | isql-fb -q
	for f in src/main/resources/db/schema.sql stubs/src/main/resources/headoffice.sql src/main/resources/db/setup.sql; do
		isql-fb -q -bail -user SYSDBA -password masterkey "localhost:$db" -i "$here/$f"
	done ;;
*)
	echo "usage: $0 install|start|createdb <path.fdb>" >&2; exit 2 ;;
esac
