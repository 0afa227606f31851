#!/bin/bash
# Unpacks the AARs into target/classes and builds R and the resources with Debian's aapt
set -e
t=target
mkdir -p $t/classes $t/r $t/aars
res=()
pkgs=
for a in $t/dependency/*.aar; do
  d=$t/aars/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  [ -d $d/res ] || continue
  rm -rf $d/res/*-v3[0-9]
  find $d/res -name '*.xml' -print0 | D=$d xargs -0r perl -ni -e '
    BEGIN { open my $h, "<", "$ENV{D}/res/values/values.xml"; while (<$h>) { $m{$1} = $2 if /<macro name="([^"]+)">([^<]*)</ } }
    next if /<macro /;
    s/\@macro\/(\w+)/$m{$1}/g;
    s/<id name=/<item type="id" name=/g;
    s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
    s/<attr format="[^"]*" name="android:/<attr name="android:/g;
    s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
    s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout};
    print'
  res+=(-S $d/res)
  [ ! -s $d/R.txt ] || pkgs=$pkgs:$(perl -ne 'print $1 if /package="([^"]+)"/' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages ${pkgs#:} -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_
javac -d $t/classes $(find $t/r -name R.java)
