#!/bin/sh
# Part of the build (run by pom.xml): unpacks each AAR dependency's classes into target/classes,
# then links the app's and the AARs' resources with Debian's aapt2 into target/app.ap_ and the R classes.
set -e
cd target
rm -rf aar flat gen
mkdir -p aar flat gen classes
res="" pkgs=""
for a in $(sed -n 's/^[^#]*=\(.*\.aar\)$/\1/p' deps.properties | sort -u); do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -x 'jni/*' 'prefab/*' -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -x 'META-INF/*' -d classes
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "flat/${d#aar/}.zip"
    res="$res -R flat/${d#aar/}.zip"
  fi
  [ ! -s "$d/R.txt" ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  $res -R flat/app.zip --auto-add-overlay --java gen --extra-packages "${pkgs#:}" -o app.ap_
javac -nowarn -d classes $(find gen -name '*.java')
