#!/usr/bin/env bash
# Unpacks each AAR in aar/: its classes (and libs/) into classes/, its res/ listed in res-dirs.txt,
# and the package of each AAR that has an R in aar-packages.txt, for aapt.
set -euo pipefail
rm -rf unpacked && mkdir -p classes unpacked
: > res-dirs.txt
: > aar-packages.txt
for aar in aar/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd classes && jar xf "../$jar"); fi
    done
    if [ -s "$dir/R.txt" ]; then
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" >> aar-packages.txt
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        # aapt 1 knows ids only in the <item type="id"> form
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        echo "$PWD/$dir/res" >> res-dirs.txt
    fi
done
