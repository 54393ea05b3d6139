#!/usr/bin/env bash
# Links the app's and the AARs' resources with Debian's aapt2 (run by the pom at generate-sources):
# R classes into target/generated-sources/r, the resources apk and Robolectric's test_config.properties,
# and the AARs' classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/generated-sources/r
mkdir -p $T/res-flat $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
# dotsindicator's POM imports a BOM that is not served, so Maven can't take it as a dependency: fetched alone
DOTS=$1/com/tbuonomo/dotsindicator/5.1.0/dotsindicator-5.1.0.aar
[ -f "$DOTS" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:2.10:get -Dartifact=com.tbuonomo:dotsindicator:5.1.0:aar -Dtransitive=false
cp "$DOTS" $T/aar/
links=()
packages=()
for file in $T/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$T/aar/$name/
    # each AAR is unpacked once per target/
    if [ ! -f $T/aar/$name.unpacked ]; then
        rm -rf "$aar" && unzip -qo "$file" -d "$aar"
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
        done
        if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
            aapt2 compile --dir "$aar"res -o $T/res-flat/$name.zip
        fi
        touch $T/aar/$name.unpacked
    fi
    [ -f $T/res-flat/$name.zip ] && links+=(-R $T/res-flat/$name.zip)
    if [ -s "$aar"R.txt ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
        # androidx.recyclerview.R is the project's own (src/main/java), its ids kept by src/main/stable-ids.txt
        [ "$package" != androidx.recyclerview ] && packages+=("$package")
    fi
done
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
aapt2 link -o $T/resources.apk -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay --custom-package com.taldezo.erpandroidapp \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids src/main/stable-ids.txt \
    --java $T/generated-sources/r "${links[@]}" -R $T/res-flat/app.zip
mkdir -p $T/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.taldezo.erpandroidapp
PROPS
