#!/bin/bash
# Builds the native stand-ins (DevIce.c: the card and its cores, NetIO.c: UDP for NetIO) into
# target/native/libDevIce.so and target/native/libNetIO.so with the JDK's JNI headers.
set -e
cd "$(dirname "$0")/../.."
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p target/native
for lib in DevIce NetIO; do
  gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o target/native/lib$lib.so stubs/native/$lib.c
done
