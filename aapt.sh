#!/bin/bash
# Called by the build with the AARs: puts their classes in target/classes; aapt makes R and the apk Robolectric reads.
set -e
mkdir -p target/aar target/classes target/r target/test-classes/com/android/tools
res=() pk=()
for a in "$@"; do
  d=target/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes -x 'META-INF/*'
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  # This aapt knows no <id name=.../> tag and no android:lStar (API 31).
  grep -rlE '<id name|android:lStar' $d/res | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e 's/android:lStar/lStar/g'
  res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pk[*]}") -J target/r -F target/res.apk
echo "android_resource_apk=$PWD/target/res.apk" > target/test-classes/com/android/tools/test_config.properties
