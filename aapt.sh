#!/bin/sh
# Run by Maven (antrun) with target/aars listing the resolved AARs: their classes go into
# target/classes, their resources (rewritten for aapt v1) to Debian's aapt, which makes
# target/trail.apk for Robolectric and the R classes of the app and of each AAR.
set -e
cd target
rm -rf aar r
mkdir -p aar r classes
res= pkgs=
for f in $(sed -n 's/^[^=]*aar=//p' aars); do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] || continue
  find $d/res -path '*/values*' -name '*.xml' | xargs -r sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
  find $d/res -name '*.xml' ! -path '*/values*' | xargs -r sed -i 's/"@id\//"@+id\//g'
  res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J r -F trail.apk
javac -nowarn -d classes $(find r -name R.java)
