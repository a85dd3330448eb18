#!/usr/bin/env bash
# Unpacks the AARs that Maven copied and puts their classes on the class path;
# for "main" it also makes R (the app's and the libraries') and resources.ap_ with Debian's aapt.
set -euo pipefail
T=target
if [ "$1" = test ]; then
    for aar in "$T"/test-aar/*.aar; do
        [ -e "$aar" ] || continue
        d="${aar%.aar}"; mkdir -p "$d" "$T/test-classes"
        (cd "$d" && jar xf "../$(basename "$aar")")
        [ -f "$d/classes.jar" ] && (cd "$T/test-classes" && jar xf "../../$d/classes.jar")
    done
    exit 0
fi
res=(); pkgs=()
mkdir -p "$T/classes" "$T/generated-sources/r"
for aar in "$T"/aar/*.aar; do
    d="${aar%.aar}"; mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$aar")")
    [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "../../$d/classes.jar")
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$T/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
