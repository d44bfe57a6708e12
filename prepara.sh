#!/usr/bin/env bash
# Prepara el que Maven no sap fer: la biblioteca Android de Capacitor (d'npm), els AAR
# desempaquetats (classes a target/classes) i els recursos i assets enllaçats amb aapt
# (target/app.ap_), amb la configuració que Robolectric llegeix.
set -euo pipefail
t=target
mkdir -p $t/classes/com/android/tools $t/generated-sources/r $t/actius
if [ ! -d $t/capacitor ]; then
  (cd $t && npm pack -q @capacitor/android@3.9.0 >/dev/null && mkdir capacitor \
    && tar xzf capacitor-android-3.9.0.tgz -C capacitor --strip-components 1)
fi
c=$t/capacitor/capacitor/src/main
res=(-S src/main/res -S $c/res)
paquets=()
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt v1 no accepta <id name="x"/>: és el mateix recurs que <item type="id" name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
cp -r src/main/assets/. $c/assets/. $t/actius/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/actius \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${paquets[*]}")" -F $t/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cat.xoriguer.calendari\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/classes/com/android/tools/test_config.properties
