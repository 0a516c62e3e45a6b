#!/usr/bin/env bash
# Brings up, on 127.0.0.1, what the service talks to: the real Redis (6379) and Redis Sentinel (26379)
# from Debian's redis-server, and the MongoDB stand-in stubs/standin/MongoStandIn (27017). Safe to run twice.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
command -v redis-server >/dev/null || { apt-get update -q && apt-get install -y -q redis-server; }
up 6379 || redis-server --bind 127.0.0.1 --port 6379 --save '' --daemonize yes
if ! up 26379; then
  master=$(sed -n 's/^redisReplicalSet=//p' src/main/resources/user_config.properties)
  printf 'bind 127.0.0.1\nport 26379\nsentinel monitor %s 127.0.0.1 6379 1\n' "$master" > target/sentinel.conf
  redis-server target/sentinel.conf --sentinel --daemonize yes
fi
up 27017 || { nohup mvn -q -B compile exec:java -Dexec.mainClass=standin.MongoStandIn -Dexec.args=27017 \
  > target/mongo-standin.log 2>&1 & }
for i in $(seq 180); do
  up 6379 && up 26379 && up 27017 && exit 0
  sleep 1
done
echo "servers did not come up; see target/mongo-standin.log" >&2
exit 1
