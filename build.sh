#!/usr/bin/env bash
# Maven runs this at generate-sources: it fetches Capacitor's Android runtime from npm, unpacks the
# AARs that Maven copied to target/aar and links all resources with aapt. Debian packages that the
# machine lacks are installed first.
set -euo pipefail
if ! type -P aapt unzip > /dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip > /dev/null
fi
t=target
cap=$t/capacitor/package/capacitor/src/main
if [ ! -d $cap ]; then
    mkdir -p $t/capacitor && (cd $t/capacitor && tar xzf "$(npm pack -q @capacitor/android@6.2.2)")
fi

res=(-S src/main/res -S $cap/res)
packages=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf $d && unzip -qo $aar -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do
        [ -f $jar ] && unzip -qo $jar -d $t/classes
    done
    if [ -d $d/res ]; then
        # aapt v1 reads no <id name=".."/>; Debian's framework (API 29) has no android:lStar.
        find $d/res -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
        res+=(-S $d/res)
    fi
    if [ -s $d/R.txt ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)")
    fi
done
mkdir -p $t/gen $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.lordafen.internetfreeia\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties

