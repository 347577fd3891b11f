#!/usr/bin/env bash
# Installs (when missing) and starts CSL's report DB, MariaDB from Debian's packages, then creates the
# database and user that csl.properties names and loads the schema.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! dpkg -s mariadb-server >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
  service mariadb start
fi

mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS sccdb;
CREATE USER IF NOT EXISTS 'csl'@'localhost' IDENTIFIED BY 'csl';
GRANT ALL PRIVILEGES ON sccdb.* TO 'csl'@'localhost';
SQL
mysql -uroot sccdb < src/main/resources/sql/report_schema.sql
echo "report DB ready: sccdb on localhost:3306"
