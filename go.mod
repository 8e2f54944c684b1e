module rgvpn

go 1.19
