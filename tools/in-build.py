#!/usr/bin/env python3
"""Links every .java and .kt file of src/main/java that the pom's one NOT-YET-IN-BUILD list
(property not.yet.in.build, Ant patterns, and stubs/ files named there as stubs/<root>/...; argument 3: paths to take in all the same) does not name into target/in-build, the source root that kotlinc
and javac compile. A separate root keeps the files left out off javac's -sourcepath, so nothing
compiles them implicitly. Run by mvn (exec-maven-plugin, generate-sources)."""
import os, re, shutil, sys
STUB_ROOTS = ['stubs/achartengine', 'stubs/ahbottomnavigation', 'stubs/noknok', 'stubs/play-billing', 'stubs/work-rxjava2']
base = sys.argv[1] if len(sys.argv) > 1 else os.getcwd()
pom = open(os.path.join(base, 'pom.xml')).read()
block = pom.split('<not.yet.in.build>')[1].split('</not.yet.in.build>')[0]
extra = [e.strip().strip('/') for e in (sys.argv[3] if len(sys.argv) > 3 else '').split(',') if e.strip()]
def rx(p):
    out = ''
    i = 0
    while i < len(p):
        if p.startswith('**/', i): out += '(?:.*/)?'; i += 3
        elif p.startswith('**', i): out += '.*'; i += 2
        elif p[i] == '*': out += '[^/]*'; i += 1
        else: out += re.escape(p[i]); i += 1
    return re.compile(out + '$')
pats = [rx(p) for p in block.split()]
src = os.path.join(base, 'src/main/java')
out = os.path.join(sys.argv[2] if len(sys.argv) > 2 else os.path.join(base, 'target'), 'in-build')
shutil.rmtree(out, ignore_errors=True)
n = {'.java': 0, '.kt': 0}
for d, _, fs in os.walk(src):
    for f in fs:
        ext = os.path.splitext(f)[1]
        if ext not in n: continue
        rel = os.path.relpath(os.path.join(d, f), src)
        if any(p.match(rel) for p in pats) and not any(rel == e or rel.startswith(e + '/') for e in extra): continue
        os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
        os.symlink(os.path.join(d, f), os.path.join(out, rel))
        n[ext] += 1
# stand-ins for unserved libraries and services (README "Stand-ins") compile with the program, under the same list
for root in STUB_ROOTS:
    rdir = os.path.join(base, root)
    for d, _, fs in os.walk(rdir):
        for f in fs:
            if not f.endswith('.java'): continue
            rel = os.path.relpath(os.path.join(d, f), rdir)
            if any(p.match(root + '/' + rel) for p in pats) and not any((root + '/' + rel).startswith(e) for e in extra): continue
            os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(d, f), os.path.join(out, rel))
            n['.java'] += 1
os.makedirs(out, exist_ok=True)
# the Dagger step (pom, dagger-compile) compiles only the component and its modules; without their classes it runs
# again, so a changed @Inject field of any injected class reaches the generated component
for d, _, fs in os.walk(os.path.join(os.path.dirname(out), 'classes')):
    for f in fs:
        if f.startswith(('VpnApplication', 'DaggerVpnComponent')) and f.endswith('.class'): os.remove(os.path.join(d, f))
print('in-build: %d Java and %d Kotlin files of src/main/java in the build' % (n['.java'], n['.kt']))
