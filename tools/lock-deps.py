#!/usr/bin/env python3
"""Resolve AndroidX-style dependency graphs the way Gradle would (highest version wins,
no strict [x,x] ranges dragging versions down, refs without <type> that are really AARs)
and print a flat, locked <dependency> list (each with exclusions *) for pom.xml.
Usage: python3 tools/lock-deps.py [-Dmaven.repo.local=...]  (reads tools/deps-intent.pom.xml)"""
import re, subprocess, sys, os, collections
here = os.path.dirname(os.path.abspath(__file__))
intent = os.path.join(here, 'deps-intent.pom.xml')
extra = sys.argv[1:]
repo = next((a.split('=',1)[1] for a in extra if a.startswith('-Dmaven.repo.local=')), os.path.expanduser('~/.m2/repository'))
def vkey(v):
    return [(0, int(x), '') if x.isdigit() else (1, 0, x) for x in re.split(r'[.\-]', v)]
NODE = re.compile(r'([\w.\-]+):([\w.\-]+):(\w+)(?::[\w.\-]+)?:([\w.\-]+):(compile|runtime|test|provided|system)')
def tree():
    out = os.path.join(here, '..', 'target', 'lock-tree.txt')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    r = subprocess.run(['mvn', '-B', '-q', '-f', intent] + extra +
        ['org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-Dverbose', '-DoutputFile=' + out],
        capture_output=True, text=True)
    if r.returncode:
        m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', r.stdout + r.stderr)
        if not m: print(r.stdout[-4000:], r.stderr[-2000:], file=sys.stderr); sys.exit(1)
        return m.group(1)   # caller pins the highest of the conflicting versions
    return open(out).read()
def set_pins(pins):
    s = open(intent).read()
    body = ''.join('      <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>%s</dependency>\n'
                   % (g, a, v, '' if t == 'jar' else '<type>%s</type>' % t) for (g, a, t), v in sorted(pins.items()))
    s = re.sub(r'(      <!-- PINS-BEGIN -->\n).*?(      <!-- PINS-END -->)', lambda m: m.group(1) + body + m.group(2), s, flags=re.S)
    open(intent, 'w').write(s)
ATOMIC = {'androidx.lifecycle', 'androidx.activity', 'androidx.fragment', 'androidx.navigation', 'androidx.compose.ui',
          'androidx.compose.runtime', 'androidx.compose.foundation', 'androidx.compose.animation', 'androidx.compose.material',
          'androidx.room', 'androidx.work', 'androidx.savedstate', 'androidx.emoji2', 'androidx.collection',
          'androidx.arch.core', 'androidx.sqlite', 'androidx.tracing', 'androidx.databinding', 'androidx.appcompat',
          'androidx.concurrent', 'org.robolectric'}
def missing(g, a, v):  # the registry refused this POM (Maven left only a .lastUpdated marker)
    d = os.path.join(repo, g.replace('.', '/'), a, v)
    return os.path.exists(os.path.join(d, '%s-%s.pom.lastUpdated' % (a, v))) and not os.path.exists(os.path.join(d, '%s-%s.pom' % (a, v)))
def family(g, a):
    if g == 'org.robolectric' and a in ('android-all', 'nativeruntime-dist-compat'): return None
    if g in ATOMIC: return g
    if g == 'org.jetbrains.kotlin' and a.startswith('kotlin-stdlib'): return 'kotlin-stdlib'
    if g == 'org.jetbrains.kotlinx':
        for p in ('kotlinx-coroutines', 'kotlinx-serialization', 'atomicfu'):
            if a.startswith(p): return p
    return None
pins = {}
set_pins(pins)
for it in range(200):
    text = tree()
    if not text.startswith('com.velledex'):
        for chain in text.split(', '):
            _p = chain.split(' -> ')[-1].split(':'); g, a, t, v = _p[0], _p[1], _p[2], _p[-1]
            v = v.strip('[]').split(',')[0]
            for tt in ('jar', 'aar'):
                if (g, a, tt) not in pins or vkey(v) > vkey(pins[(g, a, tt)]): pins[(g, a, tt)] = v
        set_pins(pins); print('conflict pinned', g, a, file=sys.stderr); continue
    best = {}
    for line in text.splitlines():
        vs = []
        m = NODE.search(line)
        if not m: continue
        g, a, t, v, sc = m.groups()
        vs.append(v)
        vs += re.findall(r'(?:version managed from|omitted for conflict with|omitted for duplicate with) ([\w.\-]+)', line)
        for x in vs:
            if missing(g, a, x): continue
            if (g, a) not in best or vkey(x) > vkey(best[(g, a)]): best[(g, a)] = x
    # align artifact families that Gradle metadata would align (POMs lose those constraints)
    fam = {}
    for (g, a), v in best.items():
        f = family(g, a)
        if f and (f not in fam or vkey(v) > vkey(fam[f])): fam[f] = v
    for (g, a) in list(best):
        f = family(g, a)
        if f and not missing(g, a, fam[f]): best[(g, a)] = fam[f]
    # pin every GA (both types) at the highest version seen anywhere
    new = {}
    for (g, a), v in best.items():
        if g in ('com.velledex',): continue
        for t in ('jar', 'aar'): new[(g, a, t)] = v
    for k, v in pins.items():
        if k in new and vkey(v) > vkey(new[k]) and not missing(k[0], k[1], v): new[k] = v
    if new == pins: break
    pins = new; set_pins(pins)
    print('iteration', it, len(pins)//2, 'artifacts', file=sys.stderr)
# final graph: packaging from POMs decides jar vs aar
final = {}
for line in text.splitlines():
    if 'omitted for' in line: continue
    m = NODE.search(line)
    if not m: continue
    g, a, t, v, sc = m.groups()
    if g == 'com.velledex': continue
    pom = os.path.join(repo, g.replace('.', '/'), a, v, '%s-%s.pom' % (a, v))
    pk = 'jar'
    if os.path.exists(pom):
        mm = re.search(r'<packaging>([^<]+)</packaging>', open(pom).read())
        if mm: pk = mm.group(1).strip()
    if pk == 'pom': continue  # nothing to put on a class path (e.g. kotlin-stdlib-common 2.x)
    typ = 'aar' if pk == 'aar' else 'jar'
    if typ == 'jar' and pk not in ('jar', 'bundle', 'pom') : typ = 'jar'
    rank = {'compile': 0, 'provided': 1, 'runtime': 2, 'test': 3, 'system': 4}
    k = (g, a)
    if k not in final or rank[sc] < rank[final[k][2]]: final[k] = (v, typ, sc)
for (g, a), (v, t, sc) in sorted(final.items(), key=lambda kv: ({'compile':0,'provided':1,'runtime':2,'test':3}[kv[1][2]], kv[0])):
    print('    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>%s%s<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
          % (g, a, v, '' if t == 'jar' else '<type>aar</type>', '' if sc == 'compile' else '<scope>%s</scope>' % sc))
