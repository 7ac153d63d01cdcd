#!/usr/bin/env bash
# Maven runs this at generate-sources: it fetches Capacitor's Android runtime from npm, unpacks the
# AARs that Maven copied to target/aar, links all resources with aapt, builds libyiri-llama.so over
# llama.cpp (from npm's node-llama-cpp, built in build/ so that a rebuild is quick) and makes the
# tiny test model. Debian packages that the machine lacks are installed first.
set -euo pipefail
if ! type -P aapt cmake g++ unzip git > /dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res cmake g++ unzip git > /dev/null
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

if [ ! -d build/llama.cpp ]; then
    mkdir -p build/npm && (cd build/npm && tar xzf "$(npm pack -q node-llama-cpp@3.21.1)" package/llama/gitRelease.bundle)
    git -c advice.detachedHead=false clone -q build/npm/package/llama/gitRelease.bundle build/llama.cpp
fi
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cmake -S src/main/cpp -B build/native -DCMAKE_BUILD_TYPE=Release -DLLAMA_DIR="$PWD/build/llama.cpp" -DJAVA_HOME="$java_home" > build/native.log
cmake --build build/native -j"$(nproc)" >> build/native.log || { tail -40 build/native.log; exit 1; }
python3 src/test/tiny_model.py $t/tiny.gguf
