#!/usr/bin/env bash
# Starts the program: Firebird up, the database created from schema.sql + setup.sql when missing,
# the head-office stand-in in the background, then the main menu (under Xvfb when there is no display).
set -euo pipefail
cd "$(dirname "$0")/.."
settings=${POS_SETTINGS:-pos.properties}
scripts/firebird.sh install
scripts/firebird.sh start
db=$(sed -n 's#^db.url=jdbc:firebird://[^/]*/\([^?]*\).*#\1#p' "$settings")
[ -f "$db" ] || scripts/firebird.sh createdb "$db"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="target/classes:$(cat target/cp.txt)"
java -Dpos.settings="$settings" -cp "$cp" headoffice.HeadOfficeServer &
ho=$!
trap 'kill $ho' EXIT
run=(java -Dpos.settings="$settings" -cp "$cp" jpos.PosMenuController)
if [ -z "${DISPLAY:-}" ]; then xvfb-run -a "${run[@]}"; else "${run[@]}"; fi
