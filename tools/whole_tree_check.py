#!/usr/bin/env python3
"""The whole-tree check: compiles every file of src/main/java, listed in not-yet-compiling.txt or not,
and prints the errors left per file and in total.

  python3 tools/whole_tree_check.py            # the figures
  python3 tools/whole_tree_check.py --shrink   # also take off the list every listed file that now compiles

Kotlin is compiled first (it reads the Java sources); where it fails, its failing files are set aside and the
compile runs again, so that javac sees the Kotlin classes that compile and both languages' errors are counted.
"""
import os
import re
import subprocess
import sys
from collections import Counter

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src", "main", "java")
LIST = os.path.join(ROOT, "not-yet-compiling.txt")
TARGET = os.environ.get("BUILD_DIR", os.path.join(ROOT, "target"))
ERROR = re.compile(r"^\[ERROR\] (?:file://|File being compiled: )?(/\S+?\.(?:java|kt))(?::\[(\d+),(\d+)\]|: \((\d+), (\d+)\)|:(\d+):(\d+))? ?(.*)$")


def compile_tree(src_dir, excludes_file):
    """Runs the build's compile step on src/main/java less excludes_file.
    Where Kotlin fails, the failing Kotlin files are set aside and the step runs again, until Kotlin passes and javac
    sees the Kotlin classes that compile. Returns {relative path: set of errors} of both languages."""
    errors = {}
    with open(excludes_file) as f:
        excluded = f.read().splitlines()
    set_aside = set()
    trial = os.path.join(TARGET, "compile-excludes.txt")
    os.makedirs(TARGET, exist_ok=True)
    while True:
        with open(trial, "w") as f:
            f.write("\n".join(excluded + sorted(set_aside)) + "\n")
        out = subprocess.run(["mvn", "-B", "compile", "-Djava.failOnError=false", "-Dbuild.dir=" + TARGET,
                              "-Dbuild.src=" + src_dir, "-Dnot.compiling.list=" + trial],
                             cwd=ROOT, capture_output=True, text=True).stdout
        kotlin_failed = "kotlin-maven-plugin" in out and "BUILD FAILURE" in out
        failing_kotlin = set()
        for line in out.splitlines():
            m = ERROR.match(line)
            if not m or not m.group(1).startswith(src_dir + "/"):
                continue
            rel = m.group(1)[len(src_dir) + 1:]
            if rel.endswith(".kt"):
                failing_kotlin.add(rel)
            where = next((g for g in m.groups()[1:7:2] if g), ""), next((g for g in m.groups()[2:7:2] if g), "")
            errors.setdefault(rel, set()).add((where, m.group(8)))
        if not kotlin_failed:
            return errors
        if not failing_kotlin - set_aside:
            sys.exit("Kotlin failed with no file named")
        set_aside |= failing_kotlin


def listed():
    with open(LIST) as f:
        return [l.strip() for l in f if l.strip()]


def shrink():
    """Takes off the list each listed file that compiles together with the build's files."""
    keep_out = set()
    candidates = set(listed())
    trial = os.path.join(TARGET, "shrink-excludes.txt")
    while True:
        with open(trial, "w") as f:
            f.write("\n".join(sorted(keep_out)) + "\n")
        errors = compile_tree(os.path.join(TARGET, "shrink-src"), trial)
        failing = set(errors)
        unlisted_failing = [path for path in failing if path not in candidates]
        if unlisted_failing:
            sys.exit("files of the build fail: " + ", ".join(sorted(unlisted_failing)))
        if not failing:
            break
        keep_out |= failing
    with open(LIST, "w") as f:
        f.write("\n".join(sorted(keep_out)) + "\n")
    print("taken off the list: %d files" % (len(candidates) - len(keep_out)))


def main():
    if "--shrink" in sys.argv:
        shrink()
    errors = compile_tree(os.path.join(TARGET, "whole-tree-src"), "/dev/null")
    counts = Counter({path: len(lines) for path, lines in errors.items()})
    for path, n in sorted(counts.items(), key=lambda item: (-item[1], item[0])):
        print("%6d  %s" % (n, path))
    every = [os.path.relpath(os.path.join(d, n), SRC) for d, _, names in os.walk(SRC) for n in names]
    in_list = set(listed())
    print("files: %d, with errors: %d, in the build: %d, on the not-yet-compiling list: %d"
          % (len(every), len(counts), len([p for p in every if p not in in_list]), len(in_list)))
    print("errors in total: %d" % sum(counts.values()))


if __name__ == "__main__":
    main()
