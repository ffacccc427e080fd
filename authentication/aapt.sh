#!/usr/bin/env bash
# Debian's aapt, linked against its framework-res.apk ($1), on the manifest $2 with the library's
# res/ and that of each AAR: "$@" after them asks for R (-J) or the resource apk (-F).
set -euo pipefail
framework=$1 manifest=$2
shift 2
libs=../android-libs/target
res=()
while read -r dir; do res+=(-S "$dir"); done < "$libs/res-dirs.txt"
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -S src/main/res "${res[@]}" \
    -I "$framework" --extra-packages "$(paste -sd: "$libs/aar-packages.txt")" "$@" \
    2> >(grep -v '^nothing matches overlay' >&2)
