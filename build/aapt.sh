#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied into target/, puts their classes on the
# class path and links the app's resources with theirs through Debian's aapt into R and
# target/resources.ap_. With "test" as second argument it only unzips the test AARs' classes.
set -euo pipefail
target=$1
base=$(dirname "$target")
if [ "${2:-}" = test ]; then aars=$target/test-aar classes=$target/test-classes
else aars=$target/aar classes=$target/classes; fi
mkdir -p "$classes"
res=(-S "$base/src/main/res") packages=()
for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # aapt1 rejects the <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
[ "${2:-}" = test ] && exit 0
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
