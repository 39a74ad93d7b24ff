#!/usr/bin/env bash
# Sets up the real Redmine that the 007_redmine reader reads (Debian's packages, not a stand-in): installs it when
# missing, seeds it (seed.rb), starts it on 127.0.0.1:3000 in the background and waits until it answers.
# Writes the connection file's query line to stubs/redmine/demo.redmine. Running it twice is harmless.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if ! dpkg -s redmine redmine-sqlite thin >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q redmine redmine-sqlite thin
fi
cd /usr/share/redmine
query=$(bin/rails runner -e production "$here/seed.rb" | grep '^query=')
printf '# Redmine started by stubs/redmine/setup.sh; add reader:reader-pass1@ before the host to log in\n%s\n%s\n' "$query" \
  'fieldMapping=tracker:Tracker;issueCategory:Category;targetVersion:Target;statusName:Status;dueDate:Due;Risk:Risk' > "$here/demo.redmine"
answers() { (exec 3<>/dev/tcp/127.0.0.1/3000 && printf 'GET / HTTP/1.0\r\n\r\n' >&3 && head -c 12 <&3 | grep -q 200) 2>/dev/null; }
if ! answers; then
  nohup bin/rails server -u thin -b 127.0.0.1 -p 3000 -e production > /tmp/redmine-server.log 2>&1 &
  for _ in $(seq 1 120); do answers && break; sleep 1; done
  answers || { cat /tmp/redmine-server.log; exit 1; }
fi
echo "Redmine answers on http://127.0.0.1:3000 ($query)"
