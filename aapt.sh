#!/usr/bin/env bash
# Build step run by the pom (antrun, generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path (test AARs on the test one), links the app's
# and the AARs' resources with Debian's aapt into R sources and target/resources.ap_, and writes
# the file through which Robolectric finds those resources.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
links=()
packages=()

unpack() { # $1: the AAR, $2: where its classes go
    local d=$t/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    rm -rf "$2/META-INF" "$2/module-info.class"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt1 refuses three forms in these resources; each is rewritten to one it takes.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        links+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
}

for a in "$t"/aars/main/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aars/test/*.aar; do [ -f "$a" ] && unpack "$a" "$t/test-classes"; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${links[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=melmerex.com.locsixpac
PROPS
