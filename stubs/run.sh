#!/usr/bin/env bash
# stubs/run.sh COMMAND...: starts the local stand-ins on 127.0.0.1 (installing what is missing),
# exports the settings that point the library at them, runs COMMAND, stops what it started and
# exits with COMMAND's status. See ../shared/STANDINS.md for the plan and README.md for each part.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$stubs")
run="$stubs/.run"
cd "$root"

# --- install what is missing
need=()
command -v socat >/dev/null 2>&1 || need+=(socat)
command -v openssl >/dev/null 2>&1 || need+=(openssl)
command -v mariadbd >/dev/null 2>&1 || need+=(mariadb-server)
command -v node >/dev/null 2>&1 || need+=(nodejs npm)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
  # the packaged service must not hold port 3306: run.sh starts its own server below
  (service mariadb stop || true) >/dev/null 2>&1
fi
[ -x "$stubs/node_modules/.bin/dynalite" ] || (cd "$stubs" && npm ci --no-audit --no-fund --loglevel=error)

mkdir -p "$run"
mvn -B -q -Dstyle.color=never -pl stubs -am install -DskipTests
mvn -B -q -Dstyle.color=never -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile="$run/classpath.txt" >/dev/null

# --- certificate for the TLS stand-ins (SDK v1 speaks HTTPS only)
if [ ! -s "$run/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=127.0.0.1 \
    -addext subjectAltName=IP:127.0.0.1 -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
fi

pids=()
stop() {
  for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done
  for p in "${pids[@]}"; do wait "$p" 2>/dev/null || true; done
}
trap stop EXIT

# --- start them
"$stubs/node_modules/.bin/dynalite" --ssl --host 127.0.0.1 --port 4567 --createTableMs 0 --deleteTableMs 0 \
  >"$run/dynalite.log" 2>&1 & pids+=($!)
rm -rf "$run/s3"; mkdir -p "$run/s3"
"$stubs/node_modules/.bin/s3rver" -d "$run/s3" -a 127.0.0.1 -p 4568 --key "$run/key.pem" --cert "$run/cert.pem" \
  --silent >"$run/s3rver.log" 2>&1 & pids+=($!)
rm -f "$run/sns-published.log"
java -cp "$stubs/target/classes:$(cat "$run/classpath.txt")" com.weltarix.stubs.StubServer "$run" \
  >"$run/stubserver.log" 2>&1 & pids+=($!)
if [ ! -d "$run/mysql/mysql" ]; then
  mariadb-install-db --datadir="$run/mysql" --user="$(id -un)" --auth-root-authentication-method=socket \
    >"$run/mariadb-install.log" 2>&1
fi
mariadbd --no-defaults --datadir="$run/mysql" --socket="$run/mysql.sock" --pid-file="$run/mariadb.pid" \
  --bind-address=127.0.0.1 --port=3306 --user="$(id -un)" --skip-log-bin >"$run/mariadb.log" 2>&1 & pids+=($!)
socat OPENSSL-LISTEN:9325,bind=127.0.0.1,reuseaddr,fork,cert="$run/cert.pem",key="$run/key.pem",verify=0 \
  TCP:127.0.0.1:9324 >"$run/socat.log" 2>&1 & pids+=($!)

wait_port() {
  for _ in $(seq 1 120); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.5
  done
  echo "stand-in on port $1 did not start; see $run/*.log" >&2
  return 1
}
for port in 4567 4568 9324 9325 4583 449 8476 8473 3306; do wait_port "$port"; done
mariadb --no-defaults --socket="$run/mysql.sock" -uroot <"$stubs/ibmi.sql"

# --- the settings
export AWS_REGION=us-east-1 AWS_ACCESS_KEY_ID=S3RVER AWS_SECRET_ACCESS_KEY=S3RVER
export AWS_ENDPOINT_URL_SECRETS_MANAGER=http://127.0.0.1:4583 AWS_ENDPOINT_URL_SNS=http://127.0.0.1:4583
export STUB_SECRETS_DIR="$run/secrets" STUB_SNS_LOG="$run/sns-published.log"

set +e
"$@"
status=$?
set -e
exit $status
