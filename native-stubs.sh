#!/usr/bin/env bash
# Native step, run by Maven before compiling: builds each C stand-in stubs/native/<name>.c into
# target/native/lib<name>.so against the JDK's jni.h; the tests and starts put that folder on
# java.library.path, so System.loadLibrary("<name>") finds it.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/native
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in stubs/native/*.c; do
    [ -e "$c" ] || continue
    name=$(basename "$c" .c)
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "target/native/lib$name.so" "$c"
done
