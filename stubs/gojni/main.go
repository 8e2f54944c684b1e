// Stand-in for the JNI glue that gomobile would generate for package mobile: the Go half keeps
// the Go objects that Java proxies name by reference number and answers each native call.
// Built with glue.c into libgojni.so by the Maven build.
package main

/*
#include <stdint.h>
#include <stdlib.h>
int rg_protect(uintptr_t env, uintptr_t obj, int fd);
*/
import "C"

import (
	"reflect"
	"sync"

	"rgvpn/core/mobile"
)

func main() {}

var refs = struct {
	sync.Mutex
	next int32
	objs map[int32]interface{}
	held map[int32]int
}{next: 1, objs: map[int32]interface{}{}, held: map[int32]int{}}

func newRef(obj interface{}) C.int {
	refs.Lock()
	defer refs.Unlock()
	n := refs.next
	refs.next++
	refs.objs[n], refs.held[n] = obj, 1
	return C.int(n)
}

func get(ref C.int) interface{} {
	refs.Lock()
	defer refs.Unlock()
	return refs.objs[int32(ref)]
}

//export rgInc
func rgInc(ref C.int) {
	refs.Lock()
	refs.held[int32(ref)]++
	refs.Unlock()
}

//export rgDrop
func rgDrop(ref C.int) {
	refs.Lock()
	defer refs.Unlock()
	if refs.held[int32(ref)]--; refs.held[int32(ref)] <= 0 {
		delete(refs.objs, int32(ref))
		delete(refs.held, int32(ref))
	}
}

// rgNew makes a zero ConfigInfo (0), ShareInfo (1) or Tunnel (2).
//
//export rgNew
func rgNew(kind C.int) C.int {
	return newRef([]interface{}{&mobile.ConfigInfo{}, &mobile.ShareInfo{}, &mobile.Tunnel{}}[kind])
}

func field(ref C.int, name *C.char) reflect.Value {
	return reflect.ValueOf(get(ref)).Elem().FieldByName(C.GoString(name))
}

//export rgGet
func rgGet(ref C.int, name *C.char) *C.char { return C.CString(field(ref, name).String()) }

//export rgSet
func rgSet(ref C.int, name, value *C.char) { field(ref, name).SetString(C.GoString(value)) }

//export rgGetInt
func rgGetInt(ref C.int, name *C.char) C.int { return C.int(field(ref, name).Int()) }

//export rgSetInt
func rgSetInt(ref C.int, name *C.char, value C.int) { field(ref, name).SetInt(int64(value)) }

func fail(err error, out **C.char) {
	if err != nil {
		*out = C.CString(err.Error())
	}
}

// rgCall answers Mobile's static calls by number; a result object comes back in ref.
//
//export rgCall
func rgCall(op C.int, a, b, c, d, e *C.char, ref *C.int, errOut **C.char) *C.char {
	s := func(p *C.char) string { return C.GoString(p) }
	var text string
	var err error
	switch op {
	case 0:
		var info *mobile.ConfigInfo
		if info, err = mobile.Describe(s(a)); err == nil {
			*ref = newRef(info)
		}
	case 1:
		text, err = mobile.BuildShare(s(a), s(b), s(c), s(d), s(e))
	case 2:
		text, err = mobile.ImportShare(s(a))
	case 3:
		var info *mobile.ShareInfo
		if info, err = mobile.ParseShare(s(a)); err == nil {
			*ref = newRef(info)
		}
	case 4:
		text = mobile.LastLogs()
	case 5:
		mobile.ClearLogs()
	case 6:
		text = mobile.Version()
	case 7:
		err = mobile.Validate(s(a))
	}
	fail(err, errOut)
	return C.CString(text)
}

// javaProtector calls protect(fd) on the Java object that start was given, on the same thread.
type javaProtector struct{ env, obj C.uintptr_t }

func (p javaProtector) Protect(fd int) bool { return C.rg_protect(p.env, p.obj, C.int(fd)) != 0 }

//export rgStart
func rgStart(fd C.int, config *C.char, env, obj C.uintptr_t, errOut **C.char) C.int {
	t, err := mobile.Start(int(fd), C.GoString(config), javaProtector{env, obj})
	if err != nil {
		fail(err, errOut)
		return 0
	}
	return newRef(t)
}

// rgProtect is Mobile.proxyProtector.protect on a Protector that Go holds.
//
//export rgProtect
func rgProtect(ref C.int, fd C.int) C.int {
	if p, ok := get(ref).(mobile.Protector); ok && p.Protect(int(fd)) {
		return 1
	}
	return 0
}

// rgTunnel runs Tunnel.stop (0) or Tunnel.status (1).
//
//export rgTunnel
func rgTunnel(ref C.int, op C.int) *C.char {
	t := get(ref).(*mobile.Tunnel)
	if op == 0 {
		t.Stop()
		return nil
	}
	return C.CString(t.Status())
}
