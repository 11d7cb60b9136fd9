#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes, where the
# compilers and the tests find them, and has Debian's aapt build R (target/generated-sources/r) and the
# resource package target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res_dirs=()
support_dirs=()
packages=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ]; then
        # Debian's aapt does not know <id name="x"/>
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        case "$pkg" in android.support*) support_dirs+=("$dir/res") ;; *) res_dirs+=("$dir/res") ;; esac
    fi
done
# The support library's resources, which material-dialogs draws with, come after AndroidX's, which
# take precedence. aapt refuses an enum or flag attribute that two directories both define, so the
# support library's copy of one that AndroidX defines becomes a plain reference.
names=$(find "${res_dirs[@]}" -path '*values*' -name '*.xml' -exec perl -0ne \
    'print "$1\n" while /<attr\s[^>]*?name="([^"]+)"[^>]*(?<!\/)>/g' {} + | sort -u | paste -sd'|')
for dir in "${support_dirs[@]}"; do
    find "$dir" -path '*values*' -name '*.xml' -exec perl -0pi -e \
        "s/<attr\\s[^>]*?name=\"($names)\"[^>]*(?<!\\/)>.*?<\\/attr>/<attr name=\"\\1\"\\/>/gs" {} +
done
res_args=()
for dir in "${res_dirs[@]}" "${support_dirs[@]}"; do res_args+=(-S "$dir"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$T/app.ap_"
