#!/usr/bin/env bash
# Run by Maven (pom.xml) in generate-sources. Maven puts no AAR on a class path: unpack each AAR
# that the build copied to target/aars, put its classes on the main or test class path, and link
# the app's and the AARs' resources with aapt into R classes and target/galsavo.ap_, the resource
# APK that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=()
packages=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  into=$t/classes
  case $aar in */test/*) into=$t/test-classes ;; esac
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $into
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads <item type="id"/> but not the newer <id/> in values.
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
  -A src/main/assets -J $t/generated-sources/r -F $t/galsavo.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
