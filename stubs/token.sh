#!/usr/bin/env bash
# Stand-in for the sign-in service, which is not part of this project: it prints a token for a
# user name and comma-separated authorities, signed (HS256) with the example's
# ralronex.security.jwt.secret, valid for one hour, as TokenProvider reads it.
# Usage: stubs/token.sh USER [AUTHORITIES]
set -euo pipefail
user=${1:?usage: stubs/token.sh USER [AUTHORITIES]}
auth=${2:-ROLE_USER}
here=$(dirname "$0")
secret=$(sed -n 's/^ralronex\.security\.jwt\.secret=//p' "$here/../example/src/main/resources/application.properties")
b64url() { base64 -w0 | tr '+/' '-_' | tr -d '='; }
header=$(printf '{"alg":"HS256","typ":"JWT"}' | b64url)
payload=$(printf '{"sub":"%s","auth":"%s","exp":%d}' "$user" "$auth" $(( $(date +%s) + 3600 )) | b64url)
key=$(printf '%s' "$secret" | base64 -d | od -An -v -tx1 | tr -d ' \n')
signature=$(printf '%s.%s' "$header" "$payload" | openssl dgst -sha256 -mac HMAC -macopt "hexkey:$key" -binary | b64url)
printf '%s.%s.%s\n' "$header" "$payload" "$signature"
