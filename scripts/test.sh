#!/usr/bin/env bash
# Builds and tests on a clean machine: installs and starts Firebird, then runs the tests under Xvfb.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/firebird.sh install
scripts/firebird.sh start
xvfb-run -a mvn -B verify
